/* Stand-in for the Swrve SDK's SwrveConfig (marketing and ads, not served; obfuscated names as called):
   two switches and the user id. */
package com.swrve.sdk.config;

public class SwrveConfig {
    private boolean switchA = false;
    private boolean switchB = false;
    private String userId = null;

    public SwrveConfig a(boolean on) {
        switchA = on;
        return this;
    }

    public SwrveConfig b(boolean on) {
        switchB = on;
        return this;
    }

    public SwrveConfig b(String id) {
        userId = id;
        return this;
    }
}
