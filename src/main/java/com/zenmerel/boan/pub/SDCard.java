/*
 * Reads and writes values in the private preference file "zenmerel_sdk", with "" and false for
 * absent keys; unlike SP, the key comes first and writes use commit, which reaches disk before
 * returning.
 */
package com.zenmerel.boan.pub;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values.
 */
public final class SDCard {
    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences("zenmerel_sdk", Context.MODE_PRIVATE);
    }

    public static String getString(String key, Context ctx) {
        return sp(ctx).getString(key, "");
    }

    public static void putString(String key, String value, Context ctx) {
        sp(ctx).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, Context ctx) {
        return sp(ctx).getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value, Context ctx) {
        sp(ctx).edit().putBoolean(key, value).commit();
    }
}
