/*
 * Connects the Kochava tracker to the activity's native message routing. onCreate registers this
 * object as a handler and builds the Feature tracker from the ProviderConfig app id, so every
 * tracker call depends on onCreate running first. The only command it handles,
 * KOCHAVA_GET_DEVICE_ID, posts the id back as a synchronous result. onReceive passes its context
 * and intent to a new ReferralCapture.
 */
package com.privera.android.horque.thirdparty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.NativeBindings;
import com.privera.android.horque.NativeMessageHandler;
import com.privera.android.horque.ProviderConfig;
import com.kochava.android.tracker.Feature;
import com.kochava.android.tracker.ReferralCapture;

import java.util.HashMap;

public class KochavaModule implements NativeMessageHandler {

    private HorqueActivity activity = null;
    private Feature tracker = null;

    public void onCreate(HorqueActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        this.activity.addMessageHandler(this);

        HashMap<String,Object> info = new HashMap<>();
        info.put(Feature.INPUTITEMS.KOCHAVA_APP_ID, ProviderConfig.kochavaAppId);
        tracker = new Feature(this.activity, info);
    }

    public void onDestroy() {
        activity.removeMessageHandler(this);
    }

    /**
     * tracker is set only in onCreate, so calling this earlier throws NullPointerException.
     */
    public void startTracking() {
        tracker.b();
    }

    public void stopTracking() {
        tracker.c();
    }

    public void onReceive(Context context, Intent intent) {
        (new ReferralCapture()).onReceive(context, intent);
    }

    /**
     * Returns "" while tracker is still null, that is before onCreate. After that it returns the
     * static Feature.a() value.
     */
    public String getDeviceId() {
        String id = "";
        if(tracker != null)
            id = Feature.a();

        return id;
    }

    /**
     * Returns false for a missing "what" and for any command other than KOCHAVA_GET_DEVICE_ID.
     */
    @Override
    public boolean handleMessage(Bundle data) {
        boolean handled = false;

        String what = data.getString("what");
        if (what == null)
            return handled;

        switch (what) {
            case "KOCHAVA_GET_DEVICE_ID": {
                String id = getDeviceId();
                NativeBindings.PostNativeResult(id);
                handled = true;
                break;
            }
        }

        return handled;
    }

}
