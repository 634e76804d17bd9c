/*
 * Lets a module take part in the activity's message handling. Once onCreate stores the activity,
 * the module can use it and is asked about messages. Subclasses override handleMessage to claim
 * messages.
 */
package com.privera.android.horque;

import android.os.Bundle;

/**
 * Base of the third-party modules. onCreate keeps the activity and registers the module for native
 * messages; it handles none itself.
 */
public class HorqueModule implements NativeMessageHandler {
    protected HorqueActivity activity = null;

    public void onCreate(HorqueActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        this.activity.addMessageHandler(this);
    }

    @Override
    public boolean handleMessage(Bundle data) {
        return false;
    }
}
