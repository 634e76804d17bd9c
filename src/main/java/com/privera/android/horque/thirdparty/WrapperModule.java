package com.privera.android.horque.thirdparty;

/**
 * Declares nothing, so every member comes from BaseSdkModule.
 */
public class WrapperModule extends BaseSdkModule {
}
