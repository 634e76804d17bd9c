/*
 * Subclass of KochavaModule that adds nothing, so all behavior is inherited.
 */
package com.privera.android.horque.thirdparty;

public class KochavaAdapter extends KochavaModule {
}
