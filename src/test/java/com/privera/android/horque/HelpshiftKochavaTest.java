/*
 * Checks the Helpshift and Kochava bridges. Messages open Helpshift screens whose options extra
 * reflects the custom data collected between HELPSHIFT_INIT_CUSTOM_DATA and
 * HELPSHIFT_END_CUSTOM_DATA. Notification counts and session ends reach the engine, and Kochava
 * receives the device id and the install referrer. shown and options read the next started
 * activity, and referrer builds the install broadcast that HorqueReceiver takes.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.helpshift.Core;
import com.helpshift.support.Support;
import com.kochava.android.tracker.Feature;
import com.kochava.android.tracker.ReferralCapture;
import com.privera.android.horque.thirdparty.GooglePlaySkuPlugin;
import com.privera.android.horque.thirdparty.KochavaAdapter;
import com.privera.host.Engine;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class HelpshiftKochavaTest extends HorqueTestBase {
    private Intent shown(String action) {
        // Fails with a NullPointerException if no activity was started, since the action is read
        // off a null intent.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, screen.getAction());
        return screen;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> options(String action) {
        return (Map<String, Object>) shown(action).getSerializableExtra("options");
    }

    private Intent referrer(String value) {
        return new Intent(ReferralCapture.ACTION_INSTALL_REFERRER).putExtra("referrer", value);
    }

    @Test
    public void appStartsWithHelpshiftInstalled() {
        // Starting the activity alone has installed Helpshift with the configured app id.
        assertEquals(ProviderConfig.helpshiftAppId, Core.installedAppId());
    }

    @Test
    public void badCredentialsAreOnlyLogged() {
        String domain = ProviderConfig.helpshiftDomain;
        // The domain is static configuration, so it is restored in finally for later tests.
        ProviderConfig.helpshiftDomain = "not a host/";
        try {
            GooglePlaySkuPlugin.install((HorqueApplication) activity.getApplication());
        } finally {
            ProviderConfig.helpshiftDomain = domain;
        }
        // The failed install lets no exception out and leaves no app installed.
        assertNull(Core.installedAppId());
    }

    @Test
    public void showsFaqsSectionAndConversation() {
        // Without custom data the options map is empty.
        assertEquals(0, send("HELPSHIFT_SHOW_FAQ").size());
        assertEquals(0, options(Support.ACTION_FAQS).size());
        send("HELPSHIFT_SHOW_FAQ_SECTION", "billing");
        assertEquals("billing", shown(Support.ACTION_FAQ_SECTION).getStringExtra("section"));
        send("HELPSHIFT_SHOW_CONVERSATION");
        assertEquals(0, options(Support.ACTION_CONVERSATION).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void customDataReachesTheOptionsShownNext() {
        send("HELPSHIFT_INIT_CUSTOM_DATA");
        send("HELPSHIFT_SET_CUSTOM_DATA", "level", "7");
        send("HELPSHIFT_SET_CUSTOM_TAG", "vip");
        send("HELPSHIFT_SET_CUSTOM_CONTACTUS", "hide");
        send("HELPSHIFT_END_CUSTOM_DATA");
        send("HELPSHIFT_SHOW_FAQ");
        Map<String, Object> options = options(Support.ACTION_FAQS);
        // The hide setting turns into requireEmail true and contact-us only after viewing FAQs.
        assertEquals(true, options.get("requireEmail"));
        assertEquals(Support.EnableContactUs.AFTER_VIEWING_FAQS, options.get("enableContactUs"));
        // Custom values and tags sit in the hs-custom-metadata map, with the tags as a String
        // array.
        Map<String, Object> data = (Map<String, Object>) options.get("hs-custom-metadata");
        assertEquals("7", data.get("level"));
        assertArrayEquals(new String[]{"vip"}, (String[]) data.get("hs-tags"));

        // show takes effect without another init and end cycle.
        send("HELPSHIFT_SET_CUSTOM_CONTACTUS", "show");
        send("HELPSHIFT_SHOW_CONVERSATION");
        assertEquals(Support.EnableContactUs.ALWAYS, options(Support.ACTION_CONVERSATION).get("enableContactUs"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tagsAfterEndWaitForTheNextEnd() {
        send("HELPSHIFT_INIT_CUSTOM_DATA");
        send("HELPSHIFT_END_CUSTOM_DATA");
        send("HELPSHIFT_SET_CUSTOM_TAG", "late");
        send("HELPSHIFT_SHOW_FAQ");
        Map<String, Object> data = (Map<String, Object>) options(Support.ACTION_FAQS).get("hs-custom-metadata");
        // A tag set after the end is not used; the tags array is still present, only empty.
        assertEquals(0, ((String[]) data.get("hs-tags")).length);
    }

    @Test
    public void notificationCountIsPosted() {
        Support.setNotificationCount(3);
        assertEquals(Arrays.asList("PostNativeResult 3"), send("HELPSHIFT_GET_NOTIFICATION_COUNT"));
    }

    @Test
    public void sessionEndReachesTheEngine() {
        send("HELPSHIFT_SHOW_CONVERSATION");
        Support.endSession();
        List<String> calls = Engine.calls();
        assertEquals("SendNativeMessage HELPSHIFT_SESSION_ENDED", calls.get(calls.size() - 1));
    }

    @Test
    public void kochavaDeviceIdIsPosted() {
        // The posted text must equal what Feature.a() returns.
        assertEquals(Arrays.asList("PostNativeResult " + Feature.a()), send("KOCHAVA_GET_DEVICE_ID"));
    }

    @Test
    public void installReferrerReachesKochava() {
        activity.getApplication().sendBroadcast(referrer("utm_source=store"));
        // The referrer reaches ReferralCapture only after settling.
        settle();
        assertEquals("utm_source=store", ReferralCapture.getReferrer());
    }

    @Test
    public void referrerWithNoActivityIsDropped() {
        new HorqueReceiver().onReceive(activity.getApplication(), referrer("before"));
        // Once the activity is gone the second referrer is dropped and the first one stays.
        controller.pause().stop().destroy();
        new HorqueReceiver().onReceive(activity.getApplication(), referrer("after"));
        assertEquals("before", ReferralCapture.getReferrer());
    }

    @Test
    public void messagesOfOtherModulesAreNotTaken() {
        Bundle faq = new Bundle();
        faq.putString("what", "HELPSHIFT_SHOW_FAQ");
        Bundle deviceId = new Bundle();
        deviceId.putString("what", "KOCHAVA_GET_DEVICE_ID");
        // handleMessage returns false for another module's message and for a bundle without what,
        // so each module takes only its own.
        assertFalse(new KochavaAdapter().handleMessage(faq));
        assertFalse(new GooglePlaySkuPlugin().handleMessage(deviceId));
        assertFalse(new GooglePlaySkuPlugin().handleMessage(new Bundle()));
    }
}
