/*
 * Runs the game screen and is the engine's way into Java. The engine calls the static sendMessage,
 * which reaches the current activity through the instance field, and each message is offered to
 * the registered handlers in turn; this activity claims only LAUNCH_WEB_IN_APP. Each lifecycle
 * callback calls the superclass first and then forwards to the module fields, which are created
 * with the activity and live as long as it does. The paused flag and instance let code outside the
 * activity see where the lifecycle stands.
 */
package com.privera.android.horque;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privera.android.horque.thirdparty.FacebookBridge;
import com.privera.android.horque.thirdparty.GooglePlaySkuPlugin;
import com.privera.android.horque.thirdparty.KochavaAdapter;
import com.privera.android.horque.thirdparty.SupersonicAdapter;
import com.privera.android.horque.thirdparty.SwrveAdapter;

/**
 * The game's activity: receives the engine's messages and hands them to the modules it creates.
 */
public class HorqueActivity extends HorqueSKUActivity implements NativeMessageHandler {
    /**
     * The running activity, from onCreate to onDestroy; null while none runs.
     */
    private static volatile HorqueActivity instance = null;

    /**
     * Starts true because no onResume has run yet, and becomes true again on every onPause.
     */
    private boolean paused = true;

    /**
     * The helpshift field holds a GooglePlaySkuPlugin and receives only onCreate and onDestroy.
     */
    private final GooglePlaySkuPlugin helpshift = new GooglePlaySkuPlugin();
    private final KochavaAdapter kochava = new KochavaAdapter();
    private final SupersonicAdapter supersonic = new SupersonicAdapter();
    private final SwrveAdapter swrve = new SwrveAdapter();
    private final FacebookBridge facebook = new FacebookBridge();

    public static HorqueActivity getInstance() {
        return instance;
    }

    /**
     * Called by the engine from any thread. The message is handled on the main thread, and dropped
     * while no activity runs.
     */
    public static void sendMessage(String what, Object... args) {
        // Reads the volatile field once, so an onDestroy on another thread cannot null it between
        // the check and the call.
        HorqueActivity activity = instance;
        if (activity != null) {
            activity.sendDelayedMessage(what, 0, args);
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * Only the kochava adapter gets the broadcast; the other modules never see it.
     */
    public void dispatchBroadcast(Context context, Intent intent) {
        kochava.onReceive(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any module starts, so a message sent while the modules initialise already
        // finds this activity.
        instance = this;
        addMessageHandler(this);
        HorqueReceiver.setActivity(this);

        helpshift.onCreate(this, savedInstanceState);
        kochava.onCreate(this, savedInstanceState);
        supersonic.onCreate(this, savedInstanceState);
        swrve.onCreate(this, savedInstanceState);
        facebook.attach(this, savedInstanceState);

        ensureGcmRegistered();
    }

    @Override
    protected void onStart() {
        super.onStart();
        swrve.onStart();
        facebook.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the modules resume, and set again in onPause before they pause, so
        // isPaused already shows the new state while their callbacks run.
        paused = false;
        supersonic.onResume();
        swrve.onResume();
        facebook.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        supersonic.onPause();
        swrve.onPause();
        facebook.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        facebook.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        helpshift.onDestroy();
        kochava.onDestroy();
        swrve.onDestroy();
        facebook.detach();
        removeMessageHandler(this);

        // Only the activity that still holds instance clears it. If a newer activity's onCreate
        // ran first, that activity's instance and receiver link stay in place.
        if (instance == this) {
            instance = null;
            HorqueReceiver.setActivity(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        swrve.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityResult(requestCode, resultCode, data);
        facebook.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean handleMessage(Bundle data) {
        // arg1 is the URL and arg2 is the name echoed back on close. Every other message returns
        // false so that later handlers get it.
        if ("LAUNCH_WEB_IN_APP".equals(data.getString("what"))) {
            launchWebInApp(data.getString("arg1"), data.getString("arg2"));
            return true;
        }
        return false;
    }

    /**
     * Shows the page full screen; closing it sends IN_APP_WEB_CLOSED with the given name.
     */
    private void launchWebInApp(String url, final String name) {
        WebView webView = new WebView(this);
        // A WebViewClient keeps link clicks inside this WebView instead of handing them to another
        // app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        // Fires on any dismissal, including the back key, so the engine hears once for each page
        // shown.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                NativeBindings.SendNativeMessage("IN_APP_WEB_CLOSED", name, true);
            }
        });
        dialog.show();
    }
}
