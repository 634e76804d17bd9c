/* Stand-in for the Swrve SDK's SwrveCustomButtonListener (marketing and ads, not served). */
package com.swrve.sdk.messaging;

public interface SwrveCustomButtonListener {
    void onAction(String action);
}
