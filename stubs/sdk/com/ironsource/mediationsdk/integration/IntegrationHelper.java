/* Stand-in for the IronSource SDK's IntegrationHelper (ads, not served): logs whether the SDK was set up. */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        // Checks only that an app key was set, unlike IronSource's helper, which also checks
        // adapters and manifest entries.
        Log.i("IntegrationHelper", "IronSource " + (IronSource.getAppKey() != null ? "VERIFIED" : "NOT VERIFIED: no init"));
    }
}
