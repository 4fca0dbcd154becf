/*
 * Thin wrappers over android.util.Log; d_permission drops its message unless the build is a debug
 * build.
 */
package com.bradanix.xdsdk.utils;

import android.util.Log;

import com.bradanix.BuildConfig;

/**
 * The passport SDK's log.
 */
public final class LogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /** Urls and post data: debug builds only. */
    public static void d_permission(String tag, String msg) {
        if (BuildConfig.DEBUG) Log.d(tag, msg);
    }
}
