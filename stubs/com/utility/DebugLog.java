package com.utility;

import android.util.Log;

/**
 * Stand-in for the com.utility logging helper (outside code, not served by a registry): writes to
 * android.util.Log under the calling class's simple name.
 */
public final class DebugLog {

    public static void logd(Object message) {
        Log.d(tag(), String.valueOf(message));
    }

    public static void loge(Object message) {
        Log.e(tag(), String.valueOf(message));
    }

    public static void loge(Throwable throwable) {
        Log.e(tag(), String.valueOf(throwable.getMessage()), throwable);
    }

    private static String tag() {
        // [0] getStackTrace, [1] tag, [2] the log method, [3] its caller
        String name = Thread.currentThread().getStackTrace()[3].getClassName();
        name = name.substring(name.lastIndexOf('.') + 1);
        int inner = name.indexOf('$');
        return inner > 0 ? name.substring(0, inner) : name;
    }
}
