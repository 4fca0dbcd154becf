/*
 * Links the device's Google account to the passport and clears the stored Google values on logout.
 */
package com.bradanix.xdsdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

import com.bradanix.xdsdk.utils.SP;

public class GoogleHelper {

    /** Format of the Google sign-in url: host, api. */
    public static String getGoogleApi(Context ctx) {
        return "https://%s/%s/google";
    }

    /** Takes the device's first Google account; binds it to the signed-in player, or signs in with it. */
    public static void geteEmail(Activity ctx) {
        Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
        if (accounts.length == 0) {
            XDHelper.showToast(ctx, ctx.getString(XDHelper.getIdentifier(ctx, "ERROR_NO_GOOGLE_ACCOUNT", "string")));
            return;
        }
        String email = accounts[0].name;
        SP.putString(ctx, Constants.GOOGLE_OPENID, email);
        // A stored passport user means a session exists, so the account is bound to it; without
        // one, the account is used to sign in.
        if (CometPassport.model().getPassportInfo(ctx) != null) {
            CometPassport.model().guestbindingwithGoogle(ctx, email);
        } else {
            CometPassport.model().signWithGoogle(ctx, email);
        }
    }

    public static void logout(Context ctx) {
        // Clears EMAIL and GOOGLE_OPENID only; the passport session is signed out by
        // CometPassport.
        SP.remove(ctx, Constants.EMAIL);
        SP.remove(ctx, Constants.GOOGLE_OPENID);
    }
}
