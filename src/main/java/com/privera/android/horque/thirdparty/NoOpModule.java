package com.privera.android.horque.thirdparty;

import android.os.Bundle;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueApplication;
import com.privera.android.horque.HorqueModule;

/**
 * Keeps HorqueModule hooks empty, and its onCreate runs no superclass code.
 */
public class NoOpModule extends HorqueModule {

    // This module does nothing; it can stand in for an active module.

    public static void initApp(HorqueApplication application){
    }

    /**
     * This overrides onCreate without calling super, so HorqueModule.onCreate never runs here.
     */
    @Override
    public void onCreate(HorqueActivity activity, Bundle savedInstanceState) {
    }
}
