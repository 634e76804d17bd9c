/*
 * Declares a subclass of HorqueModule that adds no members of its own.
 */
package com.privera.android.horque.thirdparty;

import com.privera.android.horque.HorqueModule;

public class FacebookPluginImpl extends HorqueModule 
{
}
