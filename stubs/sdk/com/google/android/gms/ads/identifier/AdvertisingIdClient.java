/* Stand-in for Google Play services' AdvertisingIdClient (ads, not served): the device's advertising id,
 * made once and kept, and its limit-ad-tracking setting. */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    // The device's settings; a run may change limitAdTracking
    private static String id;
    public static boolean limitAdTracking = false;

    public static class Info {
        private final String id;
        private final boolean limit;

        Info(String id, boolean limit) {
            this.id = id;
            this.limit = limit;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limit;
        }
    }

    /**
     * Nothing checks the thread here, while Google Play services throws IllegalStateException when
     * this is called on the main thread.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException {
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        return new Info(id, limitAdTracking);
    }
}
