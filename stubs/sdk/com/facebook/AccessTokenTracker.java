/* Stand-in for the Facebook SDK's AccessTokenTracker: tracks from its creation on, until stopTracking. */
package com.facebook;

public abstract class AccessTokenTracker {
    public AccessTokenTracker() {
        AccessToken.trackers.add(this);
    }

    /**
     * There is no startTracking here, so a stopped tracker can't resume, unlike the Facebook SDK's
     * tracker.
     */
    public void stopTracking() {
        AccessToken.trackers.remove(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
