/* Stand-in for the Swrve SDK's SwrveSDK (marketing and ads, not served; obfuscated names as the app calls
   them): checks the app's credentials, queues events and keeps what it sent, gives a campaign for the triggers
   a run adds, shows it when its trigger event comes and lets a run press a custom button on it. */
package com.swrve.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.messaging.SwrveCustomButtonListener;
import com.swrve.sdk.messaging.h;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SwrveSDK {
    private static int appId = 0;
    private static Activity activity = null;
    private static final List<String> queue = new ArrayList<String>();
    private static final List<String> sent = new ArrayList<String>();
    private static final Map<String, h> campaigns = new HashMap<String, h>();
    private static h shown = null;
    private static SwrveCustomButtonListener buttonListener = null;

    public static void createInstance(Context context, int id, String apiKey, SwrveConfig swrveConfig) {
        if (id <= 0)
            throw new IllegalArgumentException("Invalid app id: " + id);
        if (apiKey == null || apiKey.trim().isEmpty())
            throw new IllegalArgumentException("Api key must not be blank");
        appId = id;
    }

    /** Activity created. */
    public static void a(Activity act) {
        activity = act;
    }

    /** Activity started. */
    public static void b(Activity act) {
        activity = act;
    }

    /** Activity resumed. */
    public static void c() {
    }

    /** Activity paused: what is queued goes out. */
    public static void d() {
        sendQueuedEvents();
    }

    /** Activity destroyed. */
    public static void c(Activity act) {
        if (activity == act)
            activity = null;
    }

    public static void event(String name, Map<String, String> payload) {
        queue.add(payload == null ? name : name + " " + new TreeMap<String, String>(payload));
        if (campaigns.containsKey(name))
            shown = campaigns.get(name);
    }

    public static void sendQueuedEvents() {
        // Queued events only move to an in-memory list, unlike Swrve, which posts them to its
        // servers.
        sent.addAll(queue);
        queue.clear();
    }

    /** The campaign the trigger would show, null when none. */
    public static h a(String trigger) {
        return campaigns.get(trigger);
    }

    public static void setCustomButtonListener(SwrveCustomButtonListener listener) {
        buttonListener = listener;
    }

    /** A push reached the app: one from Swrve ("_p", its id) is queued as its event. */
    public static void pushReceived(Bundle push) {
        if (push.containsKey("_p"))
            event("Swrve.Messages.Push-" + push.get("_p"), null);
    }

    /** For a run: a campaign shown on this trigger. */
    public static void addCampaign(String trigger) {
        campaigns.put(trigger, new h());
    }

    /** For a run: the user presses a custom button of the campaign shown; false when none is shown. */
    public static boolean pressButton(String action) {
        if (shown == null || buttonListener == null)
            return false;
        shown = null;
        buttonListener.onAction(action);
        return true;
    }

    /** For a run: the events sent, each "name" or "name {payload}". */
    public static List<String> sent() {
        return new ArrayList<String>(sent);
    }

    /** For a run: the app id of the instance, 0 when none. */
    public static int appId() {
        return appId;
    }

    /** For a run: forgets everything (one process serves many runs). */
    public static void reset() {
        appId = 0;
        activity = null;
        queue.clear();
        sent.clear();
        campaigns.clear();
        shown = null;
        buttonListener = null;
    }
}
