/*
 * Subclass of HorqueModule that declares nothing and inherits every member.
 */
package com.privera.android.horque.thirdparty;

import com.privera.android.horque.HorqueModule;

public class StubModule extends HorqueModule {}
