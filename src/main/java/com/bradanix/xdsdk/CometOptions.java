/*
 * Static passport settings shared across the SDK: the language and version fields, the sign-in
 * delegate slot, and getters that read server addresses from string resources through
 * getThirdParty. Each getter gives "" when its resource is absent.
 */
package com.bradanix.xdsdk;

import android.content.Context;

import com.bradanix.GameCaffSDK;

import java.util.Locale;

/**
 * The passport SDK's options; the server addresses are settings (string resources).
 */
public class CometOptions {
    /**
     * Read by CometUtility.setDefaultLanguage only while no language is stored yet.
     */
    public static Locale lang = Locale.getDefault();
    public static int version = 1;
    /**
     * Process-wide slot for the sign-in delegate; being static, it holds only the last delegate
     * set.
     */
    public static GameCaffSDK.SignInDelegete m_signin_delegete;

    public static String getHost(Context ctx) {
        return XDHelper.getThirdParty(ctx, "passport_host");
    }

    public static String getApi(Context ctx) {
        return XDHelper.getThirdParty(ctx, "passport_api");
    }

    public static String getPayHost(Context ctx) {
        return XDHelper.getThirdParty(ctx, "pay_host");
    }

    /** host[:port]/path, no scheme */
    public static String getUserCenterHost(Context ctx) {
        return XDHelper.getThirdParty(ctx, "user_center_host");
    }

    /** full url with scheme */
    public static String getServiceCenterHost(Context ctx) {
        return XDHelper.getThirdParty(ctx, "service_center_host");
    }
}
