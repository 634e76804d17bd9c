/*
 * Builds a ProviderConfig and loads native libraries once, on class initialisation. MGD may be
 * missing, but a missing fmod, fmodstudio or horque library fails initialisation. At startup it
 * installs MultiDex first, then the SKU plugin and NoOpModule.
 */
package com.privera.android.horque;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.privera.android.horque.thirdparty.GooglePlaySkuPlugin;
import com.privera.android.horque.thirdparty.NoOpModule;

public class HorqueApplication extends Application
{
    static
    {
        new ProviderConfig();

        // MGD is optional; its absence is ignored
        try {
	        System.loadLibrary("MGD");
        }
        catch (UnsatisfiedLinkError e) {
        }
        System.loadLibrary("fmod");
        System.loadLibrary("fmodstudio");
        System.loadLibrary("horque");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Done here so classes from secondary dex files can load before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        GooglePlaySkuPlugin.install(this);

        NoOpModule.initApp(this);
    }
}
