/*
 * Declares a subclass of HelpshiftModule that adds no members of its own.
 */
package com.privera.android.horque.thirdparty;

public class GooglePlaySkuPlugin extends HelpshiftModule 
{
}
