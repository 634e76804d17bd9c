/* Stand-in for the IronSource mediation SDK (ads, not served): after init a rewarded video is available and
   interstitials load on request; shows play the listener callbacks on the main thread. Placements (of either
   kind) are capped only where a run says so; showing a capped one fails. */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL }

    private static RewardedVideoListener videoListener = null;
    private static InterstitialListener interstitialListener = null;
    private static String appKey = null;
    private static String userId = null;
    private static List<AD_UNIT> units = Arrays.asList();
    private static boolean videoAvailable = false;
    private static boolean interstitialReady = false;
    private static final Set<String> capped = new HashSet<String>();

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        videoListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setUserId(String id) {
        // Unlike the SDK, the id is stored but has no effect on any call here.
        userId = id;
    }

    public static void init(Activity activity, String key, AD_UNIT... adUnits) {
        appKey = key;
        units = Arrays.asList(adUnits);
        if (units.contains(AD_UNIT.REWARDED_VIDEO)) {
            videoAvailable = true;
            post(() -> { if (videoListener != null) videoListener.onRewardedVideoAvailabilityChanged(true); });
        }
    }

    /**
     * Does nothing here, while the SDK uses these lifecycle calls to follow the current activity.
     */
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static boolean isRewardedVideoPlacementCapped(String placement) {
        return capped.contains(placement);
    }

    public static boolean isRewardedVideoAvailable() {
        return videoAvailable;
    }

    public static void showRewardedVideo(String placement) {
        final RewardedVideoListener l = videoListener;
        if (!videoAvailable || capped.contains(placement)) {
            post(() -> l.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show")));
            return;
        }
        post(() -> {
            l.onRewardedVideoAdOpened();
            l.onRewardedVideoAdStarted();
            l.onRewardedVideoAdEnded();
            l.onRewardedVideoAdRewarded(new Placement(placement));
            l.onRewardedVideoAdClosed();
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void loadInterstitial() {
        final InterstitialListener l = interstitialListener;
        if (!units.contains(AD_UNIT.INTERSTITIAL)) {
            post(() -> l.onInterstitialAdLoadFailed(new IronSourceError(510, "Interstitial not initialized")));
            return;
        }
        interstitialReady = true;
        post(l::onInterstitialAdReady);
    }

    public static void showInterstitial(String placement) {
        final InterstitialListener l = interstitialListener;
        if (!interstitialReady || capped.contains(placement)) {
            post(() -> l.onInterstitialAdShowFailed(new IronSourceError(509, "No ads to show")));
            return;
        }
        interstitialReady = false;
        post(() -> {
            l.onInterstitialAdOpened();
            l.onInterstitialAdShowSucceeded();
            l.onInterstitialAdClosed();
        });
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** For a run: caps a placement. */
    public static void setCapped(String placement) {
        capped.add(placement);
    }

    /** For a run: the app key of the last init. */
    public static String getAppKey() {
        return appKey;
    }

    /** For a run: forgets everything (one process serves many runs). */
    public static void reset() {
        videoListener = null;
        interstitialListener = null;
        appKey = userId = null;
        units = Arrays.asList();
        videoAvailable = interstitialReady = false;
        capped.clear();
    }
}
