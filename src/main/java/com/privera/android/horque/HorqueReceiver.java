/*
 * Forwards each broadcast to the HorqueActivity last passed to setActivity, held in a static field
 * shared by all instances; broadcasts arriving while it is null are ignored.
 */
package com.privera.android.horque;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HorqueReceiver extends BroadcastReceiver
{
	private static HorqueActivity activity = null;

    public static void setActivity(HorqueActivity act) {
        activity = act;
	}
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (activity != null) {
            activity.dispatchBroadcast(context, intent);
        }
    }
}
