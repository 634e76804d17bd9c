/* Stand-in for the Facebook SDK's WebDialog: a Dialog showing the dialog page of an action (its url in a
 * WebView, readable with getUrl()); cancelling it completes with FacebookOperationCanceledException. */
package com.facebook.internal;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Uri url;

    WebDialog(Context context, Uri url, final OnCompleteListener listener) {
        super(context);
        this.url = url;
        WebView web = new WebView(context);
        web.loadUrl(url.toString());
        setContentView(web);
        // The listener only ever hears of a cancel here; the SDK's dialog also completes with the
        // result values when its page finishes.
        if (listener != null)
            setOnCancelListener(d -> listener.onComplete(null, new FacebookOperationCanceledException("cancelled")));
    }

    public Uri getUrl() { return url; }

    public static class Builder {
        private final Context context;
        private final Uri.Builder url;
        private OnCompleteListener listener;

        public Builder(Context context, String applicationId, String action, Bundle parameters) {
            this.context = context;
            url = Uri.parse("https://m.facebook.com/dialog/" + action).buildUpon()
                    .appendQueryParameter("app_id", applicationId);
            for (String key : parameters.keySet()) {
                if (parameters.getString(key) != null)
                    url.appendQueryParameter(key, parameters.getString(key));
            }
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() { return new WebDialog(context, url.build(), listener); }
    }
}
