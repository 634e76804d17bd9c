/* Stand-in for the Facebook SDK's ShareDialog (a sharing service, not served): shows the link in the web
 * "share" WebDialog (the app's package name as app id). */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.internal.WebDialog;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) { this.activity = activity; }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent content) {
        Bundle params = new Bundle();
        params.putString("href", String.valueOf(content.getContentUrl()));
        params.putString("title", content.getContentTitle());
        params.putString("description", content.getContentDescription());
        new WebDialog.Builder(activity, activity.getPackageName(), "share", params).build().show();
    }
}
