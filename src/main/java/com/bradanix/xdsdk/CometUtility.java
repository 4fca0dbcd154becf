/*
 * Stateless helpers for the passport: hashing and form signing, the common post parameters,
 * package version and signature info, values kept in SP, and opening pages in a browser or in
 * MainActivity. Signatures are plain MD5 over strings joined without separators, so any change in
 * field order changes the signature.
 */
package com.bradanix.xdsdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.bradanix.MainActivity;
import com.bradanix.xdsdk.utils.SP;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public class CometUtility {

    /** Lowercase hex MD5 of the UTF-8 bytes. */
    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // %02x on b & 0xff gives each byte as two lowercase digits, e.g. -1 becomes "ff" and 5
            // becomes "05". The result is 32 characters, or "" if hashing fails.
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String urlencode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // On failure the text goes out unencoded.
            return s;
        }
    }

    public static String getSig(String post, String key) {
        // The key is appended with no separator: post "a=1" and key "k" hash "a=1k".
        return md5(post + key);
    }

    /** Appends the common parameters to a form string. */
    public static String setPost(Context ctx, String post) {
        // Joined with a leading &, so post should not end in one. For example, "uid=1" becomes
        // "uid=1&os=android&model=...&appver=...". Only the model and version are URL-encoded.
        return post + "&os=android&model=" + urlencode(Build.MODEL) + "&appver=" + urlencode(getVersion(ctx));
    }

    public static void setDefaultLanguage(Context ctx) {
        // Writes the locale only once and keeps a language stored earlier. English/US gives
        // "en_US"; a locale with no country gives "en_".
        if (SP.getString(ctx, Constants.LANGUAGE, "").isEmpty()) {
            Locale lang = CometOptions.lang;
            SP.putString(ctx, Constants.LANGUAGE, lang.getLanguage() + "_" + lang.getCountry());
        }
    }

    /** Base64 of the SHA-1 of the first signing certificate (the Facebook key hash), "" on failure. */
    public static String getHashKey(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Only the first signature is hashed. Any failure, including a package with no
            // signatures, gives "".
            md.update(info.signatures[0].toByteArray());
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /** The billing public key that the passport init stored. */
    public static String getIABPubkey(Context ctx) {
        return SP.getString(ctx, Constants.PUBKEY, "");
    }

    /** True when the saved password belongs to the last account session. */
    public static boolean verifyPassword(Context ctx) {
        String text = SP.getString(ctx, Constants.LOGIN_PASSWORD_TEXT, "");
        String bind = SP.getString(ctx, Constants.LOGIN_PASSWORD, "");
        // True only when a password text is saved and LOGIN_PASSWORD equals calcBind of the stored
        // SID; with no SID, the bind of "" is compared.
        return !TextUtils.isEmpty(text) && bind.equals(calcBind(SP.getString(ctx, Constants.SID, "")));
    }

    public static String calcBind(String sid) {
        // For example, sid "abc" hashes "abcbind".
        return md5(sid + "bind");
    }

    public static String getBugReportSig(Context ctx, String svrId, String charName, long timestamp, String appId, String uid, String uname) {
        // The fields are joined in this fixed order with no separators and end with the stored
        // APPKEY; the timestamp is written as decimal digits.
        return md5(appId + svrId + uid + uname + charName + timestamp + SP.getString(ctx, Constants.APPKEY, ""));
    }

    public static String getVersion(Context ctx) {
        try {
            String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            // versionName can be null, which is reported as "".
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void startBrower(Context ctx, Uri uri) {
        try {
            // With no app to handle the uri, the call is dropped without notice.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** Opens the bundle's "url" in MainActivity; callable off the UI thread. */
    public static void webView(final Context ctx, final Bundle data) {
        // Posting to the main looper lets background threads call this. The Intent's extras come
        // from data, so data must carry "url" for MainActivity to show a page instead of the
        // sign-in form.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ctx, MainActivity.class);
                intent.putExtras(data);
                ctx.startActivity(intent);
            }
        });
    }
}
