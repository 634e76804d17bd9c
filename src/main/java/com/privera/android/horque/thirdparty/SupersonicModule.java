/*
 * Bridges IronSource interstitial and rewarded-video ads to the native side. onCreate stores the
 * activity and registers this object as a message handler, and the SUPERSONIC_INIT command then
 * runs initSdk, which needs that activity. Query commands answer synchronously through
 * PostNativeResult, while show and load commands start work whose outcome arrives later through
 * the listener callbacks; those callbacks report by sending named native messages. Some failures
 * use the same message as a normal outcome: an interstitial that is not ready and one that fails
 * to show both send SUPERSONIC_INTERSTITIAL_CLOSED.
 */
package com.privera.android.horque.thirdparty;

import android.os.Bundle;
import android.util.Log;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.NativeBindings;
import com.privera.android.horque.NativeMessageHandler;
import com.privera.android.horque.ProviderConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class SupersonicModule implements NativeMessageHandler, InterstitialListener, RewardedVideoListener {
    private HorqueActivity activity = null;
    /**
     * Holds the user id last passed to a successful init; null until the first one.
     */
    private String userId = null;

    private final String logTag = "HHSUPERSONIC";
    /**
     * Constant true, so the three log helpers below always write.
     */
    private final boolean loggingEnabled = true;

    private void logDebug(String message) {
        if (loggingEnabled)
            Log.d(logTag, message);
    }

    private void logWarning(String message) {
        if (loggingEnabled)
            Log.w(logTag, message);
    }

    private void logError(String message) {
        if (loggingEnabled)
            Log.e(logTag, message);
    }

    /**
     * Called again with the same id, it only logs. With a different id it runs the full setup
     * again. For example, init("a") then init("a") logs "Already initialized", while a following
     * init("b") calls IronSource.init once more.
     */
    public void initSdk(String user_id) {
        logDebug("AndroidSupersonic.Init()");

        if( userId != null && userId.equals(user_id) ) {
            logDebug("Already initialized");
        } else {
            String product_key = ProviderConfig.supersonicAppKey;
            // The dev server uses the dev app key in place of the release key.
            if (NativeBindings.IsDevServer())
                product_key = ProviderConfig.supersonicDevAppKey;

            // Before onCreate nothing is set up and userId stays unchanged, so a later call with
            // the same id will still try again.
            if (activity == null) {
                logDebug("AndroidSupersonic.Init() - FAILED mActivity == null");
            } else {
                // Both listeners are set before init, so they are in place when IronSource starts
                // loading.
                IronSource.setRewardedVideoListener(this);
                IronSource.setInterstitialListener(this);

                // Recorded before init runs, so a later call with this id is skipped whatever init
                // did.
                userId = user_id;
                IronSource.setUserId(userId);

                IronSource.init(activity, product_key, IronSource.AD_UNIT.INTERSTITIAL,
                        IronSource.AD_UNIT.REWARDED_VIDEO);
                IntegrationHelper.validateIntegration(activity);
            }
        }
    }

    public void onCreate(HorqueActivity activity, Bundle savedInstanceState) {
        logDebug("AndroidSupersonic.OnCreate()");

        this.activity = activity;
        this.activity.addMessageHandler(this);
    }

    /**
     * Forwards the lifecycle event using the activity stored by onCreate.
     */
    public void onResume() {
        IronSource.onResume(activity);
    }

    public void onPause() {
        IronSource.onPause(activity);
    }

    /**
     * Returns true only for the recognized commands. The placement name is read from "arg0".
     */
    @Override
    public boolean handleMessage(Bundle data) {
        String placement;
        boolean handled = true;

        String what = data.getString("what");
        if (what == null)
            return false;

        switch (what) {
            case "SUPERSONIC_INIT": {
                logDebug("Init");
                initSdk(data.getString("arg0"));
                break;
            }

            case "SUPERSONIC_CACHE_VIDEO": {
                placement = data.getString("arg0");
                logDebug("Cache Video: " + placement);

                // The cap check comes first, so a capped placement reports failure even when a
                // video is available.
                if (IronSource.isRewardedVideoPlacementCapped(placement)) {
                    logWarning("Cache FAILED - CAPPED");
                    NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_CACHE_FAILED");
                } else if( IronSource.isRewardedVideoAvailable() ) {
                    logDebug("Video Cached");
                    NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_CACHED");
                } else {
                    logWarning("Cache FAILED - No Video");
                    NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_CACHE_FAILED");
                }

                break;
            }

            // Always answers false, whatever the SDK state.
            case "SUPERSONIC_IS_CACHING_VIDEO": {
                logDebug("Is Caching Video : always false");
                NativeBindings.PostNativeResult(false);
                break;
            }

            case "SUPERSONIC_IS_VIDEO_AVAILABLE": {
                logDebug("Is Video Available");
                boolean avail = IronSource.isRewardedVideoAvailable();
                logDebug("Available: " + avail);
                NativeBindings.PostNativeResult(avail);
                break;
            }

            case "SUPERSONIC_SHOW_VIDEO": {
                placement = data.getString("arg0");
                logDebug("Show Video: " + placement);

                // When no video is ready, SUPERSONIC_VIDEO_ERROR is sent at once instead of
                // calling show.
                if (IronSource.isRewardedVideoAvailable()) {
                    IronSource.showRewardedVideo(placement);
                } else {
                    logError("Tried to show Video when not available!");
                    NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_ERROR");
                }

                break;
            }

            case "SUPERSONIC_IS_INTERSTITIAL_AVAILABLE": {
                logDebug("Is Interstitial Available");
                boolean avail = IronSource.isInterstitialReady();
                logDebug("Available: " + avail);
                NativeBindings.PostNativeResult(avail);
                break;
            }

            case "SUPERSONIC_SHOW_INTERSTITIAL": {
                placement = data.getString("arg0");
                logDebug("Show Interstitial: " + placement);

                // When no interstitial is ready, it sends the same CLOSED message as a normal
                // close, so the native side can take one path for both.
                if (IronSource.isInterstitialReady()) {
                    IronSource.showInterstitial(placement);
                } else {
                    logError("Tried to show Interstitial when not available!");
                    NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_CLOSED");
                }
                break;
            }

            case "SUPERSONIC_LOAD_INTERSTITIAL": {
                logDebug("Load Interstitial");
                // The result comes later, through onInterstitialAdReady or
                // onInterstitialAdLoadFailed.
                IronSource.loadInterstitial();
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled;
    }

    /* RewardedVideoListener */

    @Override
    public void onRewardedVideoAdOpened() {
        logDebug("onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        logDebug("onRewardedVideoAdClosed");
        // A closed rewarded video is reported as FINISHED.
        NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_FINISHED");
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        logDebug("onVideoAvailabilityChanged: " + available);

        // Only a change to available is sent. Losing availability sends no message.
        if (available) {
            logDebug("Video Cached");
            NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_CACHED");
        }
    }

    @Override
    public void onRewardedVideoAdStarted() {
        logDebug("onVideoStart");
        NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_BEGIN");
    }

    @Override
    public void onRewardedVideoAdEnded() {
        logDebug("onVideoEnd");
        NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_ENDED");
    }

    /**
     * The reward is only logged; no native message is sent for it.
     */
    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        logDebug("onRewardedVideoAdRewarded: " + placement);
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        logError("onRewardedVideoShowFail: " + ironSourceError);
        NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_ERROR");
    }

    /* InterstitialListener */

    @Override
    public void onInterstitialAdReady() {
        logDebug("onInterstitialReady");
        NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_LOADED");
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        logError("onInterstitialLoadFailed: " + ironSourceError);
        NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_LOAD_FAILED");
    }

    @Override
    public void onInterstitialAdOpened() {
        logDebug("onInterstitialAdOpened");
    }

    @Override
    public void onInterstitialAdClosed() {
        logDebug("onInterstitialAdClosed");
        NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_CLOSED");
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        logDebug("onInterstitialAdShowSucceeded");
    }

    /**
     * A failed show is reported as CLOSED, the same as the not-ready branch in handleMessage.
     */
    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        logError("onInterstitialAdShowFailed: " + ironSourceError);
        NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_CLOSED");
    }

    @Override
    public void onInterstitialAdClicked() {
        logDebug("onInterstitialAdClicked");
    }

}
