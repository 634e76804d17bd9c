/* Stand-in for the Kochava SDK's ReferralCapture (install referrer receiver, not served): keeps the
   "referrer" of the last install-referrer broadcast. */
package com.kochava.android.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralCapture extends BroadcastReceiver {
    public static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    private static String referrer = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_INSTALL_REFERRER.equals(intent.getAction()) && intent.getStringExtra("referrer") != null)
            referrer = intent.getStringExtra("referrer");
    }

    /** For a run: the install referrer kept, null when none came. */
    public static String getReferrer() {
        return referrer;
    }
}
