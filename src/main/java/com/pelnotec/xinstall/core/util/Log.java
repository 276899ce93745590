package com.pelnotec.xinstall.core.util;

/**
 * The SDK's log. Nothing is written unless enabled is set.
 */
public final class Log {

    private static final String TAG = "Xinstall";

    public static volatile boolean enabled = false;

    public static void print(String msg) {
        if (enabled) android.util.Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        if (enabled) android.util.Log.d(TAG, msg);
    }

    public static void warn(String msg) {
        if (enabled) android.util.Log.w(TAG, msg);
    }
}
