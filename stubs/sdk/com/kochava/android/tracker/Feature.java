/* Stand-in for the Kochava SDK's Feature (attribution tracker, not served): keeps the app id, a device id
   made once, and whether it is tracking. */
package com.kochava.android.tracker;

import android.content.Context;

import java.util.HashMap;
import java.util.UUID;

public class Feature {
    public static class INPUTITEMS {
        public static final String KOCHAVA_APP_ID = "kochava_app_id";
    }

    private static String deviceId = null;

    private final String appId;
    private boolean tracking = false;

    public Feature(Context context, HashMap<String, Object> info) {
        appId = (String) info.get(INPUTITEMS.KOCHAVA_APP_ID);
    }

    /** The device id, made on first use and kept. */
    public static synchronized String a() {
        if (deviceId == null)
            deviceId = "KA" + UUID.randomUUID().toString().replace("-", "");
        return deviceId;
    }

    public void b() {
        tracking = true;
    }

    public void c() {
        tracking = false;
    }
}
