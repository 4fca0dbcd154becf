/*
 * Writes info, debug and error lines to Android's log, always under the tag "Unity".
 */
package com.zenmerel.boan.pub;

import android.util.Log;

/**
 * The bridge's log, under the tag "Unity".
 */
public final class LogUtil {
    private static final String TAG = "Unity";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * The tag argument becomes a message prefix, e.g. i("x", "y") logs "x: y".
     */
    public static void i(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
