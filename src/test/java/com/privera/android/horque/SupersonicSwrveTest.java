/*
 * Drives the Supersonic (IronSource) and Swrve message handlers through send and compares the
 * engine lines each one produces. It also checks the state left in the SDK classes through
 * getAppKey, setCapped, addCampaign, sent and pressButton. beforeStart calls reset on both SDK
 * classes before the steps of each test. Results are compared as whole ordered lists, so an extra,
 * missing or reordered engine call fails a test. The three constants name the SendNativeMessage
 * lines that several tests expect.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ironsource.mediationsdk.IronSource;
import com.privera.host.Engine;
import com.swrve.sdk.SwrveSDK;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class SupersonicSwrveTest extends HorqueTestBase {
    private static final String CACHED = "SendNativeMessage SUPERSONIC_VIDEO_CACHED";
    private static final String FAILED = "SendNativeMessage SUPERSONIC_VIDEO_CACHE_FAILED";
    private static final String CLOSED = "SendNativeMessage SUPERSONIC_INTERSTITIAL_CLOSED";

    @Override
    protected void beforeStart() {
        IronSource.reset();
        SwrveSDK.reset();
    }

    /**
     * Wraps the expected lines in a list; l() is the empty list and means no engine call at all.
     */
    private static List<String> l(String... lines) {
        return Arrays.asList(lines);
    }

    @Test
    public void supersonicInitOncePerUser() {
        // An empty user id still reports a cached video but doesn't block the init with u1.
        // Repeating u1 then gives no calls, so init happens once per user.
        assertEquals(l(CACHED), send("SUPERSONIC_INIT", ""));
        assertEquals(l(CACHED), send("SUPERSONIC_INIT", "u1"));
        assertEquals(ProviderConfig.supersonicAppKey, IronSource.getAppKey());
        assertEquals(l(), send("SUPERSONIC_INIT", "u1"));
    }

    @Test
    public void supersonicInitUsesDevKeyOnDevServer() {
        // IsDevServer answers from Engine.devServer, so setting it before init makes the handler
        // pick the dev app key.
        Engine.devServer = true;
        send("SUPERSONIC_INIT", "u1");
        assertEquals(ProviderConfig.supersonicDevAppKey, IronSource.getAppKey());
    }

    @Test
    public void cacheVideoNoneCachedCapped() {
        assertEquals(l(FAILED), send("SUPERSONIC_CACHE_VIDEO", "shop"));
        send("SUPERSONIC_INIT", "u1");
        assertEquals(l(CACHED), send("SUPERSONIC_CACHE_VIDEO", "shop"));
        IronSource.setCapped("shop");
        assertEquals(l(FAILED), send("SUPERSONIC_CACHE_VIDEO", "shop"));
    }

    @Test
    public void isCachingVideoIsFalse() {
        assertEquals(l("PostNativeResult false"), send("SUPERSONIC_IS_CACHING_VIDEO"));
    }

    @Test
    public void isVideoAvailableAfterInit() {
        assertEquals(l("PostNativeResult false"), send("SUPERSONIC_IS_VIDEO_AVAILABLE"));
        send("SUPERSONIC_INIT", "u1");
        assertEquals(l("PostNativeResult true"), send("SUPERSONIC_IS_VIDEO_AVAILABLE"));
    }

    @Test
    public void showVideoPlaysOrFails() {
        // Before init a show fails with one VIDEO_ERROR; after init the three lines must come in
        // the order begin, ended, finished.
        assertEquals(l("SendNativeMessage SUPERSONIC_VIDEO_ERROR"), send("SUPERSONIC_SHOW_VIDEO", "shop"));
        send("SUPERSONIC_INIT", "u1");
        assertEquals(l("SendNativeMessage SUPERSONIC_VIDEO_BEGIN", "SendNativeMessage SUPERSONIC_VIDEO_ENDED",
                "SendNativeMessage SUPERSONIC_VIDEO_FINISHED"), send("SUPERSONIC_SHOW_VIDEO", "shop"));
    }

    @Test
    public void interstitialLoadShowClose() {
        // With nothing loaded, a show still ends with CLOSED, so the engine hears a close even
        // when no ad appeared.
        assertEquals(l(CLOSED), send("SUPERSONIC_SHOW_INTERSTITIAL", "level"));
        send("SUPERSONIC_INIT", "u1");
        assertEquals(l("SendNativeMessage SUPERSONIC_INTERSTITIAL_LOADED"), send("SUPERSONIC_LOAD_INTERSTITIAL"));
        assertEquals(l("PostNativeResult true"), send("SUPERSONIC_IS_INTERSTITIAL_AVAILABLE"));
        assertEquals(l(CLOSED), send("SUPERSONIC_SHOW_INTERSTITIAL", "level"));
        // A show uses up the loaded interstitial, so availability is false until the next load.
        assertEquals(l("PostNativeResult false"), send("SUPERSONIC_IS_INTERSTITIAL_AVAILABLE"));
        // A show that fails in the SDK still ends the interstitial
        send("SUPERSONIC_LOAD_INTERSTITIAL");
        IronSource.setCapped("level");
        assertEquals(l(CLOSED), send("SUPERSONIC_SHOW_INTERSTITIAL", "level"));
    }

    @Test
    public void swrveInitCreatesTheInstance() {
        // Init sends nothing to the engine, and the app id string from ProviderConfig must reach
        // the SDK as an int.
        assertEquals(l(), send("INIT_SWRVE_SDK", "user1"));
        assertEquals(Integer.parseInt(ProviderConfig.swrveAppId), SwrveSDK.appId());
    }

    @Test
    public void swrveBadAppIdIsOnlyLogged() {
        // swrveAppId is a static field shared by every test, so the finally block restores it even
        // if send throws.
        String appId = ProviderConfig.swrveAppId;
        ProviderConfig.swrveAppId = "0";
        try {
            send("INIT_SWRVE_SDK", "user1");
        } finally {
            ProviderConfig.swrveAppId = appId;
        }
        // The bad id must not surface as an exception from send, and the SDK is left with app id
        // 0.
        assertEquals(0, SwrveSDK.appId());
    }

    @Test
    public void swrveAdShowsOncePerCheck() {
        send("INIT_SWRVE_SDK", "user1");
        SwrveSDK.addCampaign("client.adzone.bonus");
        // The ad name becomes a campaign name with a prefix and in lower case: "Bonus" gives
        // client.adzone.bonus. A show after the check sends that event. A second show without a
        // new check fails with SWRVE_AD_FAIL.
        assertEquals(l("PostNativeResult true"), send("IS_SWRVE_AD_AVAILABLE", "Bonus"));
        assertEquals(l(), send("SHOW_SWRVE_AD", "Bonus"));
        assertEquals(l("client.adzone.bonus"), SwrveSDK.sent());
        assertEquals(l("SendNativeMessage SWRVE_AD_FAIL"), send("SHOW_SWRVE_AD", "Bonus"));
    }

    @Test
    public void swrveAdWithoutCampaignIsNotAvailable() {
        assertEquals(l("PostNativeResult false"), send("IS_SWRVE_AD_AVAILABLE", "none"));
        // Without any init, the check still sends the adzone event, here client.adzone.none,
        // before answering false.
        assertEquals(l("client.adzone.none"), SwrveSDK.sent());
    }

    @Test
    public void swrveCustomButtonReachesTheEngine() {
        send("INIT_SWRVE_SDK", "user1");
        SwrveSDK.addCampaign("client.adzone.bonus");
        send("IS_SWRVE_AD_AVAILABLE", "Bonus");
        send("SHOW_SWRVE_AD", "Bonus");
        // Counting from before the press isolates the lines the button causes: first the
        // dismissal, then the custom action carrying the button's action string.
        int before = Engine.calls().size();
        assertTrue(SwrveSDK.pressButton("open_store"));
        assertEquals(l("SendNativeMessage SWRVE_AD_DISMISSED", "SendNativeMessage SWRVE_CUSTOM_ACTION open_store"),
                Engine.calls().subList(before, Engine.calls().size()));
    }

    @Test
    public void swrveLevelPayloadsAreSent() {
        send("SWRVE_LOG_EVENT_LEVEL_START", "l1", "normal");
        send("SWRVE_LOG_EVENT_LEVEL_END", "l1", "normal", 120, 3, true);
        // Level end turns the success flag true into 1. The expected payloads list their keys
        // alphabetically, for example name, score, stars, success, type.
        assertEquals(l("mission.start {name=l1, type=normal}",
                "mission.end {name=l1, score=120, stars=3, success=1, type=normal}"), SwrveSDK.sent());
    }

    @Test
    public void swrvePushOpeningTheAppReachesSwrve() {
        send("INIT_SWRVE_SDK", "user1");
        // An intent carrying "_p" = 42 reaches the running activity, and by the time the activity
        // has paused exactly one event, Swrve.Messages.Push-42, must have been sent.
        controller.newIntent(new Intent().putExtra("_p", "42"));
        controller.pause();
        assertEquals(l("Swrve.Messages.Push-42"), SwrveSDK.sent());
    }
}
