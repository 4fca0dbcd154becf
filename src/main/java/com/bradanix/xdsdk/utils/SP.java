/*
 * Reads and writes single typed values in the private preference file "xdsdk", each call opening
 * the file through the given context and falling back to the caller's default when a key is
 * absent. Writes go through apply, so they return before the value reaches disk.
 */
package com.bradanix.xdsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The passport SDK's stored values (SharedPreferences "xdsdk").
 */
public final class SP {
    /**
     * The framework returns the same SharedPreferences instance for the same name, so a value put
     * through one call is seen by the next get at once.
     */
    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences("xdsdk", Context.MODE_PRIVATE);
    }

    public static String getString(Context ctx, String key, String def) {
        return sp(ctx).getString(key, def);
    }

    public static void putString(Context ctx, String key, String value) {
        sp(ctx).edit().putString(key, value).apply();
    }

    public static int getInt(Context ctx, String key, int def) {
        return sp(ctx).getInt(key, def);
    }

    public static void putInt(Context ctx, String key, int value) {
        sp(ctx).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context ctx, String key, boolean def) {
        return sp(ctx).getBoolean(key, def);
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        sp(ctx).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context ctx, String key, long def) {
        return sp(ctx).getLong(key, def);
    }

    public static void putLong(Context ctx, String key, long value) {
        sp(ctx).edit().putLong(key, value).apply();
    }

    public static void remove(Context ctx, String key) {
        sp(ctx).edit().remove(key).apply();
    }
}
