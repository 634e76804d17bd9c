/*
 * Connects the Swrve SDK to the activity's message routing and lifecycle. onCreate registers this
 * object as a handler, and INIT_SWRVE_SDK then runs initSwrve once and sets initialized. That flag
 * gates every lifecycle forward and the teardown in onDestroy. For ad zones, IS_SWRVE_AD_AVAILABLE
 * looks up a placement and caches it in adPlacements, and SHOW_SWRVE_AD uses up that cached entry.
 * An availability check must therefore come before each show. Level start and end events are sent
 * at once with string payloads.
 */
package com.privera.android.horque.thirdparty;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.NativeBindings;
import com.privera.android.horque.NativeMessageHandler;
import com.privera.android.horque.ProviderConfig;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.messaging.SwrveCustomButtonListener;
import com.swrve.sdk.messaging.h;

import java.util.HashMap;
import java.util.Map;

public class SwrveModule implements NativeMessageHandler {
    private HorqueActivity activity = null;
    /**
     * Set only at the end of initSwrve and cleared in onDestroy. While it is false, the lifecycle
     * methods do nothing.
     */
    private boolean initialized = false;
    /**
     * Keyed by the lowercase zone key from zoneKey. isAdAvailable adds entries and showAd removes
     * them.
     */
    private Map<String, h> adPlacements = new HashMap<String, h>();

    public void onCreate(HorqueActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        this.activity.addMessageHandler(this);
    }

    public void onDestroy() {
        activity.removeMessageHandler(this);

        // Tears down only what initSwrve set up, and resets the flag so a later initSwrve runs in
        // full again.
        if(initialized) {
            SwrveSDK.c(activity);
            initialized = false;
        }
    }

    public void onPause() {
        if(initialized)
            SwrveSDK.d();
    }

    public void onResume() {
        if(initialized)
            SwrveSDK.c();
    }

    public void onStart() {
        if(initialized)
            SwrveSDK.b(this.activity);
    }

    public void onNewIntent(Intent intent) {
        if(initialized)
            AndroidSwrveGcmIntentService.handleIntent(intent);
    }

    public void initSwrve(String uid) {
        final SwrveConfig config = new SwrveConfig();
        // After the first successful pass, later calls do nothing, and the uid they pass is
        // ignored.
        if(!initialized) {
            config.b(true);
            config.a(false);

            AndroidSwrveGcmIntentService.configure(config);

            // Initialise SDK
            String appId, apiKey;
            // The dev server uses the dev app id and key pair.
            if (NativeBindings.IsDevServer()) {
                appId = ProviderConfig.swrveDevAppId;
                apiKey = ProviderConfig.swrveDevApiKey;
            } else {
                appId = ProviderConfig.swrveAppId;
                apiKey = ProviderConfig.swrveApiKey;
            }

            // A non-numeric id throws NumberFormatException here, before initialized is set, so a
            // later call can try again.
            int app_id = Integer.parseInt(appId);

            // An empty uid leaves the config's user id unset. A null uid throws
            // NullPointerException.
            if (!uid.isEmpty()) {
                config.b(uid);
            }

            // An IllegalArgumentException is only logged. The remaining setup still runs and
            // initialized still becomes true.
            try {
                SwrveSDK.createInstance(activity, app_id, apiKey, config);
            } catch (IllegalArgumentException e) {
                Log.e(">>>SWRVE INIT", "Could not initialize the Swrve SDK!", e);
            }

            SwrveSDK.a(activity);

            // Set custom button listener
            SwrveSDK.setCustomButtonListener(new SwrveCustomButtonListener() {
                @Override
                public void onAction(String action) {
                    Log.d("Horque", "<<< SWRVE >>> onAction ");
                    // Each button action sends two messages: SWRVE_AD_DISMISSED first, then
                    // SWRVE_CUSTOM_ACTION with the action string.
                    NativeBindings.SendNativeMessage("SWRVE_AD_DISMISSED");
                    Log.d("Horque", "<<< SWRVE >>> AndroidSwrve.CustomAction " + action);
                    NativeBindings.SendNativeMessage("SWRVE_CUSTOM_ACTION", action);
                }
            });

            AndroidSwrveGcmIntentService.register(this.activity);

            initialized = true;
        }
    }

    /**
     * Removing the entry uses up the cached placement. A second showAd with no new isAdAvailable
     * in between finds nothing and sends SWRVE_AD_FAIL. Only whether an entry exists matters; on
     * success it sends an event named by the key and flushes the queue.
     */
    public void showAd(String zone) {
        String key = this.zoneKey(zone);

        boolean isValid = false;
        h adPlacement = this.adPlacements.remove(key);

        if (adPlacement != null) {
            isValid = true;
        }

        if (isValid) {
            SwrveSDK.event(key, null);
            SwrveSDK.sendQueuedEvents();
        } else {
            NativeBindings.SendNativeMessage("SWRVE_AD_FAIL");
        }
    }

    /**
     * A key already cached returns true without asking the SDK again. On a miss, a non-null result
     * of SwrveSDK.a(key) is cached and reported as available. A null result sends the key event,
     * flushes the queue and returns false.
     */
    public boolean isAdAvailable(String zone) {
        boolean available = true;
        String key = this.zoneKey(zone);
        if(!this.adPlacements.containsKey(key)) {
            h adPlacement = SwrveSDK.a(key);
            available = adPlacement != null;

            if(available) {
                this.adPlacements.put(key, adPlacement);
            } else {
                SwrveSDK.event(key, null);
                SwrveSDK.sendQueuedEvents();
            }
        }

        return available;
    }

    private String zoneKey(String zone) {
        // For example, zone "Shop" gives "client.adzone.shop", so zone names that differ only in
        // case share one cache entry.
        return ("Client.AdZone." + zone).toLowerCase();
    }

    /**
     * Returns true for every recognized command, including level events whose handling threw and
     * was logged.
     */
    @Override
    public boolean handleMessage(Bundle data) {
        boolean handled = true;
        String uid;

        String what = data.getString("what");
        if (what == null)
            return false;

        switch (what) {
            case "INIT_SWRVE_SDK":
                uid = data.getString("arg0");
                this.initSwrve(uid);
                break;

            case "IS_SWRVE_AD_AVAILABLE":
                String adName = data.getString("arg0");
                boolean available = this.isAdAvailable(adName);
                NativeBindings.PostNativeResult(available);
                break;

            case "SHOW_SWRVE_AD":
                adName = data.getString("arg0");
                this.showAd(adName);
                break;

            case "SWRVE_LOG_EVENT_LEVEL_START":
                try {
                    String levelName = data.getString("arg0");
                    String levelType = data.getString("arg1");

                    Map<String, String> payload = new HashMap<String, String>();
                    payload.put("name", levelName);
                    payload.put("type", levelType);
                    SwrveSDK.event("mission.start", payload);
                    // Forces the sending of the above event to Swrve
                    SwrveSDK.sendQueuedEvents();
                } catch (Exception ex) {
                    Log.e("Horque", "Swrve SWRVE_LOG_EVENT_LEVEL_START error");
                }
                break;

            case "SWRVE_LOG_EVENT_LEVEL_END":
                try {
                    String levelName = data.getString("arg0");
                    String levelType = data.getString("arg1");
                    // Bundle.getInt returns 0 and getBoolean returns false when a key is missing,
                    // so missing arguments are sent as score 0, stars 0 and success "0".
                    Integer numScore = data.getInt("arg2");
                    Integer numStars = data.getInt("arg3");
                    boolean success = data.getBoolean("arg4");

                    Map<String, String> payload = new HashMap<String, String>();
                    payload.put("name", levelName);
                    payload.put("type", levelType);
                    payload.put("score", Integer.toString(numScore));
                    payload.put("stars", Integer.toString(numStars));
                    // Success is encoded as "1" or "0" because every payload value is a string.
                    payload.put("success", success ? "1" : "0");

                    SwrveSDK.event("mission.end", payload);
                    // Forces the sending of the above event to Swrve
                    SwrveSDK.sendQueuedEvents();
                } catch (Exception ex) {
                    Log.e("Horque", "Swrve SWRVE_LOG_EVENT_LEVEL_END error");
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }
}
