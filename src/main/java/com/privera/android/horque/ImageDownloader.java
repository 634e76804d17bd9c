/*
 * Fetches a URL with HttpURLConnection on an AsyncTask worker thread and streams the body into the
 * file. It always ends by telling the engine, passing the caller's result string through untouched
 * so the engine can match the reply to its request.
 */
package com.privera.android.horque;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image into a file off the main thread, then tells native with
 * DOWNLOAD_IMAGE_FINISHED(success, path, result).
 */
public class ImageDownloader {
    /** Returns true once the download has started; the outcome goes to native. */
    public boolean downloadImage(final String url, final File file, final String result) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                boolean ok = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            try (InputStream in = connection.getInputStream();
                                 OutputStream out = new FileOutputStream(file)) {
                                byte[] buffer = new byte[8192];
                                // read blocks until it has at least one byte or returns -1 at the
                                // end, so the loop stops only at the end of the body.
                                for (int n; (n = in.read(buffer)) > 0; )
                                    out.write(buffer, 0, n);
                            }
                            // Set only after both streams have closed, so an IOException while
                            // closing still counts as a failure.
                            ok = true;
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    Log.e("Horque", "Image download failed: " + url, e);
                }
                // Removes a partial body, so a failed download leaves no half-written file at the
                // path.
                if (!ok)
                    file.delete();
                // Sent from the worker thread in both cases, with the path even when the file was
                // deleted.
                NativeBindings.SendNativeMessage("DOWNLOAD_IMAGE_FINISHED", ok, file.getPath(), result);
                return null;
            }
        }.execute();
        return true;
    }
}
