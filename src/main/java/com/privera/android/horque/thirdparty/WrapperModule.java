package com.privera.android.horque.thirdparty;

import com.privera.android.horque.HorqueModule;

/**
 * Declares nothing, so every member comes from HorqueModule.
 */
public class WrapperModule extends HorqueModule {
}
