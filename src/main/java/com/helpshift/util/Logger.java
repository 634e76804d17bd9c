/*
 * Forwards an error message and its throwable to Android's Log.e unchanged.
 */
package com.helpshift.util;

import android.util.Log;

public class Logger {
    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
