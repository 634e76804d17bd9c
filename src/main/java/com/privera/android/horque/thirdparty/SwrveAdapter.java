/*
 * Subclass of SwrveModule whose onCreate override only calls the parent, so behavior is unchanged.
 */
package com.privera.android.horque.thirdparty;

import android.os.Bundle;

import com.privera.android.horque.HorqueActivity;

public class SwrveAdapter extends SwrveModule {

    @Override
    public void onCreate(HorqueActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
    }
}
