/* Stand-in for Google Play services' GoogleCloudMessaging (a push server, not served): register hands out a
 * registration id it makes and keeps per app; getMessageType reads the intent's message type. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    // Registration ids the server keeps, by app package
    private static final Map<String, String> registrations = new HashMap<String, String>();
    private final String app;

    private GoogleCloudMessaging(String app) {
        this.app = app;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getPackageName());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        synchronized (registrations) {
            String id = registrations.get(app);
            if (id == null) {
                id = "APA91" + UUID.randomUUID().toString().replace("-", "");
                registrations.put(app, id);
            }
            return id;
        }
    }

    public String getMessageType(Intent intent) {
        // The intent's action is not checked here, while the library returns null for an intent
        // that is not a GCM receive intent.
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
