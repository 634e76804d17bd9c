/*
 * Passes intent extras to SwrveSDK.pushReceived from two places: this IntentService's worker
 * thread, and register, which an activity calls with its launching intent. Both paths go through
 * handleIntent and its checks.
 */
package com.privera.android.horque.thirdparty;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;

/**
 * Hands pushes without text (started by GcmReceiver) and intents opened from a push to Swrve.
 * Nothing reaches Swrve before configure has run.
 */
public class AndroidSwrveGcmIntentService extends IntentService {
    /**
     * Static, so it outlives any one service instance; only whether it is set is checked.
     */
    private static SwrveConfig config = null;

    public AndroidSwrveGcmIntentService() {
        super("AndroidSwrveGcmIntentService");
    }

    public static void configure(SwrveConfig swrveConfig) {
        config = swrveConfig;
    }

    /** The activity may have been opened from a push. */
    public static void register(Activity activity) {
        handleIntent(activity.getIntent());
    }

    public static void handleIntent(Intent intent) {
        // An intent without extras carries no push, so it is skipped.
        if (config != null && intent != null && intent.getExtras() != null)
            SwrveSDK.pushReceived(intent.getExtras());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The finally releases the wake lock even when handleIntent throws.
        try {
            handleIntent(intent);
        } finally {
            // Releases the wake lock GcmReceiver took with startWakefulService.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
