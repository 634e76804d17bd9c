/*
 * Subclasses GooglePlayGamesPlugin with an attach override that only delegates, so it behaves
 * exactly like its superclass.
 */
package com.privera.android.horque.thirdparty;

import com.privera.android.horque.HorqueSKUActivity;

public class GooglePlayGamesSkuPlugin extends GooglePlayGamesPlugin
{
	@Override
	public void attach(HorqueSKUActivity activity)
	{
		super.attach(activity);
	}
}
