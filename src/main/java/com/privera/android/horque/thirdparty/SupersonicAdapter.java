/*
 * Subclass of SupersonicModule that adds nothing, so all behavior is inherited.
 */
package com.privera.android.horque.thirdparty;

public class SupersonicAdapter extends SupersonicModule {
}
