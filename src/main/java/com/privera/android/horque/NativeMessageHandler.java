package com.privera.android.horque;

import android.os.Bundle;

/**
 * Receives the native messages that HorqueSKUActivity's MessageHandler does not handle itself.
 */
public interface NativeMessageHandler {
    /**
     * True when the message was handled; the handlers after this one then do not see it.
     */
    boolean handleMessage(Bundle data);
}
