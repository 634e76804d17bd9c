/* Stand-in for the Facebook SDK's GameRequestDialog (a game request service, not served): shows the request
 * in the web "apprequests" WebDialog (the app's package name as app id). */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.internal.WebDialog;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {
    public static void show(Activity activity, GameRequestContent content) {
        Bundle params = new Bundle();
        params.putString("title", content.getTitle());
        params.putString("message", content.getMessage());
        params.putString("filters", content.getFilters() == null ? null : content.getFilters().name().toLowerCase());
        new WebDialog.Builder(activity, activity.getPackageName(), "apprequests", params).build().show();
    }
}
