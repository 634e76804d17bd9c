/*
 * Gathers the Java side of the engine link: native methods that work only after the library has
 * loaded, device ids kept as public statics for the engine to read, and GetUUID, which returns a
 * new random UUID string on every call.
 */
package com.privera.android.horque;

import java.util.UUID;

/**
 * Calls into the native engine (libhorque, loaded by HorqueApplication). The static fields are read by the
 * engine.
 */
public class NativeBindings {
    public static String gcmRegId = "";
    public static String deviceId = "";
    public static String imei = "";

    public static native void SendNativeMessage(String what, Object... args);

    public static native void PostNativeResult(boolean result);

    public static native void PostNativeResult(int result);

    public static native void PostNativeResult(String result);

    public static native boolean IsConsumable(String sku);

    public static native boolean IsDevServer();

    public static native void GoogleGameServicesSignedIn(String playerId, String playerName);

    public static native void GoogleGameServicesSignedOut();

    public static String GetUUID() {
        return UUID.randomUUID().toString();
    }
}
