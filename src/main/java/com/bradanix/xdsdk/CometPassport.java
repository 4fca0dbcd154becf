/*
 * Manages a game SDK's sign-in session against a remote passport server: startup setup, several
 * login methods, guest account binding, and opening support or user-center pages. Each login
 * method reads the app id, key, fuid and device id back from SP keys. It builds a form string,
 * passes it through CometUtility.setPost, appends a sig computed with the app key, and posts it on
 * a worker thread. The JSON reply returns on the UI thread to processSignin, which checks a
 * signature over the reply, stores session fields through saveSP, and hands success to
 * alertDialog, loginCallback and loginSuccess in that order. setAppInfo must run first: it stores
 * the values every request reads and resets IS_SIGN, so getPassportInfo returns null until a
 * sign-in completes.
 */
package com.bradanix.xdsdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.bradanix.GCUserInfo;
import com.bradanix.GameCaffSDK;
import com.bradanix.MainActivity;
import com.bradanix.xdsdk.fragment.WebViewsShow;
import com.bradanix.xdsdk.pull.JobSchedulerManager;
import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;
import com.bradanix.xdsdk.wight.CustomProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries a single instance field, mBaseAct; all other session state goes through SP keys and
 * CometOptions statics, and the sign-in replies always go back through the shared m_obj rather
 * than through this.
 */
@SuppressWarnings("WeakerAccess")
public class CometPassport {
    /**
     * Only logged at the start of setAppInfo; no request sends it.
     */
    public static String SDK_Ver = "2018-6-19 12:00:00";
    private static final String TAG = "SDK CometPassport";

    /**
     * Created lazily by model() and reused afterwards; the UI-thread callbacks below call
     * processSignin through this field, so model() must have run before any sign-in reply arrives.
     */
    private static CometPassport m_obj = null;
    /**
     * The activity last passed to setAppInfo or showSignIn; loginSuccess uses it for the store
     * review alert because the ctx it receives is finished in the same call.
     */
    private Activity mBaseAct;

    /**
     * Returns the shared instance, creating it on the first call and returning the same object on
     * every later call.
     */
    public static CometPassport model() {
        if (null != m_obj) return m_obj;
        m_obj = new CometPassport();
        return m_obj;
    }

    /**
     * Must be called before any sign-in method, since each of them reads APPID, APPKEY, FUID and
     * DEVICEID back from the keys saveInit writes here.
     */
    public void setAppInfo(final Activity ctx, String appid, String appkey, String fuid) {
        LogUtil.d(TAG, "sdk date:" + SDK_Ver);
        LogUtil.d(TAG, "sdk appid:" + appid);

        mBaseAct = ctx;

        // saveInit writes FACKBOOK_APP_ID from the string resource; the putString a few steps
        // below overwrites it with the XDHelper third-party value, so that value wins.
        saveInit(ctx, appid, appkey, fuid);
        String lang = SP.getString(ctx, Constants.LANGUAGE, "");
        // CometOptions.lang is set to Traditional Chinese only when no language is stored, before
        // setDefaultLanguage runs, so a language chosen in an earlier run survives restarts.
        if (lang.isEmpty()) {
            CometOptions.lang = Locale.TRADITIONAL_CHINESE;
        }
        CometUtility.setDefaultLanguage(ctx);
        SP.putString(ctx, Constants.FACKBOOK_APP_ID, XDHelper.getThirdParty(ctx, "facebook_app_id"));
        // Reset on every startup; loginCallback sets it true again, and getPassportInfo returns
        // null while it is false, so user info from a previous run is not handed out until a new
        // sign-in finishes.
        SP.putBoolean(ctx, Constants.IS_SIGN, false);

        LogUtil.d(TAG, "IS_SIGN_SET:" + SP.getBoolean(ctx, Constants.IS_SIGN, false));

        // Runs off the UI thread because getAdvertisingIdInfo blocks on Google Play services and
        // init posts to the server synchronously.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String adID = SP.getString(ctx, Constants.ADVERTISING_ID, "");
                    // The advertising id is looked up only while nothing is cached; once stored it
                    // is reused on later startups, and a null Info leaves it empty so the lookup
                    // repeats next time.
                    if (adID.isEmpty()) {

                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx.getApplicationContext());
                        if (adInfo != null) {
                            LogUtil.d(TAG, "adInfo.getId(): " + adInfo.getId());
                            SP.putString(ctx, Constants.ADVERTISING_ID, adInfo.getId());
                        } else {
                            LogUtil.e(TAG, "Warning：AdvertisingIdClient.Info getId is null !!!!!!");
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                }
                // Placed after the try block so the init request runs whether or not the
                // advertising id lookup threw one of the three caught exceptions.
                init(ctx);
            }
        }).start();

        LogUtil.d(TAG, "Facebook Hash Key:" + CometUtility.getHashKey(ctx));


        FacebookHelper.model().onCreate(ctx);
        ThirdParty.startUp(ctx, fuid);

        try {
            // JobScheduler exists from API 21 (Lollipop); any exception while building the job is
            // swallowed so startup continues to the device id and final log.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                JobSchedulerManager.getInstance(ctx).buildJob();
            }
        } catch (Exception ex) {
        }
        CustomDeviceIdHelper.saveCustomDeviceId(ctx);

        LogUtil.d(TAG, "setAppInfo over");
    }

    /**
     * Resumes a session by posting the stored UID and TOKEN to the auth endpoint; intype is passed
     * on so saveSP records it and an 8898 reply replays the same login type.
     */
    public void autoSignin(final Activity ctx, final String intype) {
        // The loading dialog is created and shown on the calling thread before the worker starts;
        // it is closed on the UI thread just before the reply is processed.
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        if (!mDialog.isShowing()) mDialog.show();
        new Thread() {
            public void run() {
                int uid = SP.getInt(ctx, Constants.UID, 0);
                String token = SP.getString(ctx, Constants.TOKEN, "");
                String appkey = SP.getString(ctx, Constants.APPKEY, "");
                String appid = SP.getString(ctx, Constants.APPID, "");
                String fuid = SP.getString(ctx, Constants.FUID, "");
                String deviceID = SP.getString(ctx, Constants.DEVICEID, "");
                // Second-resolution time goes into the signed form and is also handed to
                // processSignin, which needs the same value to rebuild the reply signature and
                // stores it as the session start.
                final long timestamp = System.currentTimeMillis() / 1000;
                // uid is read as an int and formatted with %s, so 0 is sent when none is stored;
                // token goes in as stored, while fuid, device id and language are url-encoded.
                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&uid=%s&token=%s&fuid=%s&device_id=%s&binding=1&l=%s", appid, CometOptions.version, timestamp, uid, token
                        , CometUtility.urlencode(fuid), CometUtility.urlencode(deviceID), CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
                // setPost runs before the sig is computed, so anything it adds to the form is
                // covered by the signature; sig itself is appended last and is not part of the
                // signed text.
                post = CometUtility.setPost(ctx, post);
                String postData = post + "&sig=" + CometUtility.getSig(post, appkey);
                // Every endpoint URL is https, the CometOptions host, the CometOptions api path,
                // then the action name.
                String url = String.format(Locale.CHINESE, "https://%s/%s/auth", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                // HttpHelper.post blocks until the reply arrives, which is why it runs on this
                // worker thread.
                final JSONObject json = HttpHelper.post(url, postData, ctx);
                LogUtil.d_permission(TAG, url);
                // Dialog dismissal and processSignin touch views, so the reply is handed back to
                // the UI thread.
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(mDialog);
                        CometPassport.m_obj.processSignin(ctx, json, timestamp, intype, "");
                    }
                });
            }
        }.start();
    }

    /**
     * Replays a login of the given type, reached when processSignin gets ret 8898; a type other
     * than the four cases does nothing.
     */
    public void autoSigninAgain(final Activity ctx, String inType) {
        switch (inType) {
            case "guest":
                CometPassport.model().signWithGuest(ctx);
                break;

            case "google":
                String email = SP.getString(ctx, Constants.EMAIL, "");
                CometPassport.model().signWithGoogle(ctx, email);
                break;

            case "facebook":
                String facebook_id = SP.getString(ctx, Constants.FACEBOOK_ID, "");
                CometPassport.model().signWithFb(ctx, facebook_id, "");
                break;

            // Account logins are replayed only when CometUtility.verifyPassword allows it and both
            // a user name and a password are stored.
            case "txwy":
                if (CometUtility.verifyPassword(ctx)) {
                    String uname = SP.getString(ctx, Constants.LOGIN_UNAME, "");
                    String pswd = SP.getString(ctx, Constants.LOGIN_PASSWORD_TEXT, "");

                    // A stored password shorter than 32 characters is taken as plain text and
                    // hashed as md5(appId + password), e.g. appId 9 and password abc hash the text
                    // 9abc; 32 or more characters are sent as stored.
                    if (!TextUtils.isEmpty(pswd) && pswd.length() < 32) {
                        String appId = SP.getString(ctx, Constants.APPID, "");
                        // Without an app id the hash cannot be built, so the replay stops here
                        // without a request.
                        if (TextUtils.isEmpty(appId)) return;
                        pswd = CometUtility.md5(appId + pswd);
                    }

                    if (!TextUtils.isEmpty(uname) && !TextUtils.isEmpty(pswd)) {
                        CometPassport.model().signIn(ctx, uname, pswd, "", 0);
                    }
                }
                break;
        }
    }

    /**
     * Captures the whole window through the root view's drawing cache and writes it as a
     * full-quality PNG, named screenshot plus the current milliseconds, into the app's private
     * files directory. Returns the file's URI string, or null when creating or writing the file
     * throws IOException.
     */
    private static String screenshot(Activity ctx) {
        View f = ctx.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
        f.setDrawingCacheEnabled(true);
        f.buildDrawingCache(true);
        Bitmap b = f.getDrawingCache(true);
        String filename = "screenshot" + System.currentTimeMillis() + ".png";
        String filePath = null;
        try {
            File file = new File(ctx.getFilesDir(), filename);
            file.createNewFile();
            filePath = file.toURI().toString();
            FileOutputStream out = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Turning the cache off again runs on both the success and the failure path, so the view
        // does not keep the captured bitmap.
        f.setDrawingCacheEnabled(false);
        return filePath;
    }

    /**
     * Stores the delegate in CometOptions so loginCallback can reach it later, then either reuses
     * the stored session or opens MainActivity for a fresh login.
     */
    public void showSignIn(Activity ctx, GameCaffSDK.SignInDelegete signInDelegete, boolean isReviewMode) {
        mBaseAct = ctx;

        // LOGIN_MSG holds the msg of the last sign-in reply and is shown again as a toast when the
        // stored session is reused.
        String sid = SP.getString(ctx, Constants.SID, "");
        String loginMsg = SP.getString(ctx, Constants.LOGIN_MSG, "");
        CometOptions.m_signin_delegete = signInDelegete;

        LogUtil.d(TAG, "sdk IS_SIGN_SHOW:" + SP.getBoolean(ctx, Constants.IS_SIGN, false));

        // A stored sid is reused without a network call when TIMESTAMP, the local request time
        // saved by saveSP at the last successful sign-in, is at most 84600 seconds old, about 23.5
        // hours. The default of 100 makes a missing timestamp fail the check, since now minus 100
        // is far larger.
        if (!TextUtils.isEmpty(sid)) {
            long now = System.currentTimeMillis() / 1000L;
            long createAt = SP.getLong(ctx, Constants.TIMESTAMP, 100L);
            if (now - createAt <= 84600) {
                XDHelper.showToast(ctx, loginMsg);
                model().loginCallback(ctx);
                return;
            }
        }
        // The result comes back to the caller's onActivityResult with request code 1; autologin is
        // passed as the string true and reviewMode as a boolean.
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("autologin", "true");
        intent.putExtra("reviewMode", isReviewMode);
        ctx.startActivityForResult(intent, 1);
    }

    /**
     * Posts user name and password to the signin endpoint; code and svrid are accepted but not
     * placed in the form.
     */
    public void signIn(final Activity ctx, final String username, final String password, final String code, int svrid) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        new Thread() {
            public void run() {
                String appkey = SP.getString(ctx, Constants.APPKEY, "");
                String appid = SP.getString(ctx, Constants.APPID, "");
                String fuid = SP.getString(ctx, Constants.FUID, "");
                String deviceiD = SP.getString(ctx, Constants.DEVICEID, "");
                final long timestamp = System.currentTimeMillis() / 1000;
                String post;
                String uname = username;
                // A single leading @ is stripped before sending, so @bob is sent as bob; an @
                // anywhere else is kept.
                if (username.indexOf("@") == 0) {
                    uname = username.substring(1);
                }

                post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&username=%s&password=%s&fuid=%s&device_id=%s&binding=1&l=%s", appid, CometOptions.version, timestamp, CometUtility.urlencode(uname), CometUtility.urlencode(password), CometUtility.urlencode(fuid), CometUtility.urlencode(deviceiD), CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
                post = CometUtility.setPost(ctx, post);
                String postData = post + "&sig=" + CometUtility.getSig(post, appkey);
                final String url = String.format(Locale.CHINESE, "https://%s/%s/signin", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                final JSONObject json = HttpHelper.post(url, postData, ctx);
                LogUtil.d_permission(TAG, url);

                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(mDialog);
                        // Recorded as txwy so saveSP stores the account name and calcBind value
                        // used for account replays.
                        CometPassport.m_obj.processSignin(ctx, json, timestamp, "txwy", "");
                    }
                });
            }
        }.start();
    }

    /**
     * Same form as signIn, posted to the reg endpoint; the reply goes through processSignin
     * exactly like a sign-in, so a successful registration becomes the current session.
     */
    public void registSubmit(final Activity ctx, final String username, final String password, final String code) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        new Thread(new Runnable() {
            public void run() {
                String appkey = SP.getString(ctx, Constants.APPKEY, "");
                String appid = SP.getString(ctx, Constants.APPID, "");
                String fuid = SP.getString(ctx, Constants.FUID, "");
                String deviceiD = SP.getString(ctx, Constants.DEVICEID, "");
                final long timestamp = System.currentTimeMillis() / 1000;
                String post;
                String uname = username;
                if (username.indexOf("@") == 0) {
                    uname = username.substring(1);
                }

                post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&username=%s&password=%s&fuid=%s&device_id=%s&binding=1&l=%s", appid, CometOptions.version, timestamp, CometUtility.urlencode(uname), CometUtility.urlencode(password), CometUtility.urlencode(fuid), CometUtility.urlencode(deviceiD), CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
                post = CometUtility.setPost(ctx, post);
                String postData = post + "&sig=" + CometUtility.getSig(post, appkey);
                final String url = String.format(Locale.CHINESE, "https://%s/%s/reg", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                final JSONObject json = HttpHelper.post(url, postData, ctx);
                LogUtil.d_permission(TAG, url);
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(mDialog);
                        CometPassport.m_obj.processSignin(ctx, json, timestamp, "txwy", "");
                    }
                });
            }
        }).start();
    }

    public void signWithGuest(final Activity ctx) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        // These are read on the calling thread before the worker starts, while uid, language and
        // the app key are read inside it.
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String deviceiD = SP.getString(ctx, Constants.DEVICEID, "");
        new Thread() {
            public void run() {
                final long timestamp = System.currentTimeMillis() / 1000;
                // The stored uid is sent along with the device data, or 0 when none is stored.
                int uid = SP.getInt(ctx, Constants.UID, 0);

                // The guest form carries no binding=1, unlike the other login forms.
                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&uid=%d&l=%s", appid, CometOptions.version, timestamp, CometUtility.urlencode(fuid), CometUtility.urlencode(deviceiD), uid, CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
                String custom_device_id = XDHelper.getThirdParty(ctx, "custom_device_id");
                String url;
                // The guest2 endpoint is chosen only when the third-party setting custom_device_id
                // is exactly true; any other value, including a missing one, uses guest.
                if (!TextUtils.isEmpty(custom_device_id) && TextUtils.equals(custom_device_id, "true")) {
                    url = String.format(Locale.CHINESE, "https://%s/%s/guest2", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                } else {
                    url = String.format(Locale.CHINESE, "https://%s/%s/guest", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                }
                String postData = CometUtility.setPost(ctx, post);
                postData = postData + "&sig=" + CometUtility.getSig(postData, SP.getString(ctx, Constants.APPKEY, ""));

                final JSONObject json = HttpHelper.post(url, postData, ctx);
                LogUtil.d_permission(TAG, String.format("%s?%s\r\n%s", url, postData, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(mDialog);
                        CometPassport.m_obj.processSignin(ctx, json, timestamp, "guest", "");
                    }
                });
            }
        }.start();
    }

    /**
     * Unlike the other logins it shows no loading dialog. The URL template comes from
     * GoogleHelper.getGoogleApi and is formatted with host then api, so it must hold two %s
     * placeholders in that order.
     */
    public void signWithGoogle(final Activity ctx, final String mEmail) {
        final String google_id = SP.getString(ctx, Constants.GOOGLE_OPENID, "");
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String deviceiD = SP.getString(ctx, Constants.DEVICEID, "");
        // LOGIN_TYPE is sent as stored in the isguest field, and google_id is likewise inserted
        // without urlencode.
        final String isGuest = SP.getString(ctx, Constants.LOGIN_TYPE, "");

        new Thread(new Runnable() {
            public void run() {
                final long timestamp = System.currentTimeMillis() / 1000;
                String post = String.format(Locale.CHINESE, "id=%s&appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&binding=1&l=%s&isguest=%s", google_id, appid, CometOptions.version, timestamp, CometUtility.urlencode(fuid), CometUtility.urlencode(deviceiD), CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")), isGuest);
                String postData = CometUtility.setPost(ctx, post);
                postData = postData + "&sig=" + CometUtility.getSig(postData, SP.getString(ctx, Constants.APPKEY, ""));
                String auth_url = GoogleHelper.getGoogleApi(ctx);
                final String url = String.format(Locale.CHINESE, auth_url, CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                final JSONObject json = HttpHelper.post(url, postData, ctx);
                LogUtil.d_permission(TAG, String.format("%s%s\r\n%s", url, postData, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mEmail is passed as the id so saveSP saves it under EMAIL, which
                        // autoSigninAgain reads for a google replay.
                        CometPassport.m_obj.processSignin(ctx, json, timestamp, "google", mEmail);
                    }
                });
            }
        }).start();
    }

    /**
     * accesstoken is url-encoded, while the Facebook id and Facebook app id are inserted into the
     * form as given.
     */
    public void signWithFb(final Activity ctx, String id, final String accesstoken) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        final String fbAppId = SP.getString(ctx, Constants.FACKBOOK_APP_ID, "");
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String deviceiD = SP.getString(ctx, Constants.DEVICEID, "");
        final String fbid = id;
        new Thread(new Runnable() {
            public void run() {
                final long timestamp = System.currentTimeMillis() / 1000;
                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fbid=%s&fuid=%s&device_id=%s&binding=1&accesstoken=%s&fbappid=%s&l=%s", appid, CometOptions.version, timestamp, fbid, CometUtility.urlencode(fuid), CometUtility.urlencode(deviceiD), CometUtility.urlencode(accesstoken), fbAppId, CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
                String postData = CometUtility.setPost(ctx, post);
                postData = postData + "&sig=" + CometUtility.getSig(postData, SP.getString(ctx, Constants.APPKEY, ""));
                final String url = String.format(Locale.CHINESE, "https://%s/%s/fb", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                final JSONObject json = HttpHelper.post(url, postData, ctx);
                LogUtil.d_permission(TAG, url);
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(mDialog);
                        // fbid is handed on so saveSP keeps it under FACEBOOK_ID, which
                        // autoSigninAgain reads for a facebook replay.
                        CometPassport.m_obj.processSignin(ctx, json, timestamp, "facebook", fbid);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts linking the current guest to an external account; only google and facebook are acted
     * on. The Facebook path continues to guestbindingwithFB only when FacebookHelper reports
     * success.
     */
    public static void guestbinding(final Activity ctx, String type) {
        LogUtil.d(TAG, "sdk:guestbinding" + type);

        // type is compared with equals, so any other value, including a different letter case,
        // does nothing beyond the log line.
        if (type.equals("google")) {
            GoogleHelper.geteEmail(ctx);

        } else if (type.equals("facebook")) {
            FacebookHelper.model().me(ctx, new FacebookHelper.FacebookInviteListener() {
                @Override
                public void onFinish(boolean success) {
                    if (success) {
                        model().guestbindingwithFB(ctx);
                    }
                }
            });
        }
    }

    /**
     * Links the stored uid to the stored Google open id and the given email. The device id is
     * computed fresh by DeviceHelper instead of read from DEVICEID. The reply's msg is only shown
     * as a toast and no stored value changes; a reply without msg just logs the JSONException.
     */
    public void guestbindingwithGoogle(final Activity ctx, final String email) {
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String google_id = SP.getString(ctx, Constants.GOOGLE_OPENID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final int uid = SP.getInt(ctx, Constants.UID, 0);
        final int ver = CometOptions.version;
        new Thread() {
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000;
                String deviceid = DeviceHelper.getDeviceID(ctx);
                // uid is formatted from an int and fuid goes in as stored; only the device id and
                // the email are url-encoded.
                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&openid=%s&uid=%s&fuid=%s&device_id=%s&email=%s", appid, ver, timestamp, google_id, uid, fuid, CometUtility.urlencode(deviceid), CometUtility.urlencode(email));
                String postData = CometUtility.setPost(ctx, post);
                postData = postData + "&sig=" + CometUtility.getSig(postData, SP.getString(ctx, Constants.APPKEY, ""));
                final String url = String.format(Locale.CHINESE, "https://%s/%s/guestbindgoogle2", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                LogUtil.d_permission(TAG, "guestbindgoogle:" + url + "?" + postData);
                final JSONObject json = HttpHelper.post(url, postData, ctx);
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            XDHelper.showToast(ctx, json.getString("msg"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Same pattern as the Google binding: it sends the stored FACEBOOK_ID as fid to the
     * guestbinding endpoint and only toasts the reply's msg.
     */
    public void guestbindingwithFB(final Activity ctx) {
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String facebook_id = SP.getString(ctx, Constants.FACEBOOK_ID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final int uid = SP.getInt(ctx, Constants.UID, 0);
        final int ver = CometOptions.version;
        new Thread() {
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000;
                String deviceid = DeviceHelper.getDeviceID(ctx);
                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fid=%s&uid=%s&fuid=%s&device_id=%s", appid, ver, timestamp, facebook_id, uid, fuid, CometUtility.urlencode(deviceid));
                String postData = CometUtility.setPost(ctx, post);
                postData = postData + "&sig=" + CometUtility.getSig(postData, SP.getString(ctx, Constants.APPKEY, ""));
                final String url = String.format(Locale.CHINESE, "https://%s/%s/guestbinding", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
                LogUtil.d_permission(TAG, "guestbindingwithFB:" + url + "?" + postData);
                final JSONObject json = HttpHelper.post(url, postData, ctx);
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            XDHelper.showToast(ctx, json.getString("msg"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Opens the service-center page in the SDK web view. The URL is the service-center host
     * followed by a query with the player, the character name and a sig that getBugReportSig
     * builds from server id, character name, time, app id, uid and user name.
     */
    public void bugReport(FragmentActivity ctx, String svrId, String charName, String charLevel) {
        long timestamp = System.currentTimeMillis() / 1000;

        String appId = SP.getString(ctx, Constants.APPID, "");
        // Concatenating with an empty string turns the int uid into text, giving 0 when no uid is
        // stored.
        String uid = "" + SP.getInt(ctx, Constants.UID, 0);
        String uname = SP.getString(ctx, Constants.USERNAME, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String lang = SP.getString(ctx, Constants.LANGUAGE, "");

        String sig = CometUtility.getBugReportSig(ctx, svrId, charName, timestamp, appId, uid, uname);
        String serviceCenterHost = CometOptions.getServiceCenterHost(ctx);
        String url = String.format(Locale.CHINESE, "%s?appid=%s&s=%s&uid=%s&uname=%s&nickname=%s&sig=%s&time=%d&l=%s",
                serviceCenterHost, appId, svrId, uid,
                CometUtility.urlencode(uname),
                CometUtility.urlencode(charName),
                CometUtility.urlencode(sig),
                timestamp, lang);

        Bundle data = new Bundle();
        data.putString("url", url);
        CometUtility.webView(ctx, data);
    }

    /**
     * Saves svrId as SERVER_ID, then opens the user-center page with player ids, a getBugReportSig
     * sig and a packed device description.
     */
    public void userCenter(final FragmentActivity ctx, final String svrId, final String charName, final String charLevel) {
        // SERVER_ID is written first, so it stays stored even if building the page fails later.
        SP.putString(ctx, Constants.SERVER_ID, svrId);

        final long timestamp = System.currentTimeMillis() / 1000;

        final String appId = SP.getString(ctx, Constants.APPID, "");
        final String uid = "" + SP.getInt(ctx, Constants.UID, 0);
        final String uname = SP.getString(ctx, Constants.USERNAME, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String lang = SP.getString(ctx, Constants.LANGUAGE, "");


        final String xd_uname = SP.getString(ctx, Constants.XD_UNAME, "");
        final String xd_uid = "" + SP.getInt(ctx, Constants.XD_UID, 0);

        // The same getBugReportSig used by bugReport signs the user-center request.
        final String sig = CometUtility.getBugReportSig(ctx, svrId, charName, timestamp, appId, uid, uname);

        final String platform_uid = SP.getString(ctx, Constants.WEGAMES_PLATFORM_UID, "");
        final String platform_uname = SP.getString(ctx, Constants.WEGAMES_PLATFORM_USERNAME, "");

        final String appver = CometUtility.getVersion(ctx);
        final String buildnumber = String.valueOf(CometUtility.getVersionCode(ctx));

        DisplayMetrics dm = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen size is written as width_height, e.g. 1080_1920.
        String fbl = String.format(Locale.CHINESE, "%d_%d", dm.widthPixels, dm.heightPixels);
        String os = String.format(Locale.CHINESE, "%s %s(%s)", Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.CODENAME);
        String cpu = Build.CPU_ABI;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        int mem = 0;
        Locale locale = ctx.getResources().getConfiguration().locale;
        String sysln = locale.getLanguage() + "_" + locale.getCountry();
        String i = "";
        try {
            // Fields are joined as key=value pairs separated by | and URL-encoded as UTF-8; the
            // ver field carries charLevel. If encoding throws, i stays empty.
            i = URLEncoder.encode(String.format(Locale.CHINESE,
                    "system=ANDROID|fbl=%s|deviceID=%s|fuid=%s|os=%s|cpu=%s|mem=%s|ver=%s|sysln=%s",
                    fbl,
                    DeviceHelper.getDeviceID(ctx),
                    fuid,
                    os,
                    cpu,
                    mem,
                    charLevel,
                    sysln), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Copied into a final local so the worker thread below can read it.
        final String info = i;
        new Thread() {
            public void run() {
                // The URL is assembled on the worker thread; every value except appid, svrId, uid,
                // timestamp and lang goes through CometUtility.urlencode, and info was already
                // percent-encoded once above.
                String url = String.format(Locale.CHINESE, "http://%s?appid=%s&s=%s&uid=%s&uname=%s&nickname=%s&sig=%s&time=%d&i=%s&l=%s&xd_uname=%s&xd_uid=%s&platform_uid=%s&platform_uname=%s&appver=%s&buildnumber=%s",
                        CometOptions.getUserCenterHost(ctx),
                        appId, svrId, uid,
                        CometUtility.urlencode(uname),
                        CometUtility.urlencode(charName),
                        CometUtility.urlencode(sig),
                        timestamp,
                        CometUtility.urlencode(info),
                        lang,
                        CometUtility.urlencode(xd_uname),
                        CometUtility.urlencode(xd_uid),
                        CometUtility.urlencode(platform_uid),
                        CometUtility.urlencode(platform_uname),
                        CometUtility.urlencode(appver),
                        CometUtility.urlencode(buildnumber));

                Bundle data = new Bundle();
                data.putString("url", url);
                CometUtility.webView(ctx, data);
            }
        }.start();
    }

    /**
     * Opens an external browser on a fixed page whose sign is md5 of appid, uid, timestamp and a
     * salt constant joined in that order; e.g. appid 9, uid 5 and time 100 hash the text 95100
     * followed by the salt.
     */
    public void iLikeWithSvrID(Activity ctx, String svrId, String charName) {
        String url = "";
        String appid = SP.getString(ctx, Constants.APPID, "");
        String lang = SP.getString(ctx, Constants.LANGUAGE, "");
        int uid = SP.getInt(ctx, Constants.UID, 0);
        long timestamp = System.currentTimeMillis() / 1000;
        String sign = CometUtility.md5(appid + uid + timestamp + "YOUR_FB_HD_SIGN_SALT");

        try {
            url = String.format(Locale.CHINESE, "https://apps.passport.example/interfaces/fb_hd.aspx?appid=%s&svrid=%s&nickname=%s&l=%s&time=%d&uid=%d&sign=%s",
                    appid, svrId, CometUtility.urlencode(charName), lang, timestamp, uid, sign);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.d_permission(TAG, "url:" + url);
        CometUtility.startBrower(ctx, Uri.parse(url));
    }

    /**
     * Called from the setAppInfo worker thread and posts synchronously, so it must not run on the
     * UI thread. It refreshes update and payment settings from the init reply and shows any update
     * prompt on the UI thread.
     */
    public void init(final Activity ctx) {
        long timestamp = System.currentTimeMillis() / 1000;

        String sid = SP.getString(ctx, Constants.SID, "");
        // The stored sid is sent with the form; the reply's ret and sid decide below whether it is
        // kept.
        String post = String.format(Locale.CHINESE, "appid=%s&ver=%s&time=%d&fuid=%s&device_id=%s&sid=%s&l=%s",
                SP.getString(ctx, Constants.APPID, ""),
                CometOptions.version,
                timestamp,
                SP.getString(ctx, Constants.FUID, ""),
                SP.getString(ctx, Constants.DEVICEID, ""),
                sid,
                CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));

        post = CometUtility.setPost(ctx, post);
        String url = String.format(Locale.CHINESE, "https://%s/%s/init", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
        String postData = post + "&sig=" + CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
        final JSONObject json = HttpHelper.post(url, postData, ctx);

        try {
            // An empty ret together with an empty sid makes it drop the stored sid and the other
            // session keys; INTYPE is not part of clearSP and is kept.
            if (json.getString("ret").equals("") && TextUtils.isEmpty(json.getString("sid"))) {
                SP.remove(ctx, Constants.SID);
                clearSP(ctx);
            }
            if (json.has("update_code")) {
                // update_code is parsed from its string form, so both a JSON number and a numeric
                // string work; it stays stored, and alertDialog reads it again after each sign-in.
                SP.putInt(ctx, Constants.UPDATE_CODE, Integer.parseInt(json.get("update_code").toString()));
            }
            if (json.has("update_url")) {
                SP.putString(ctx, Constants.UPDATE_URL, json.get("update_url").toString());
            }
            if (json.has("update_msg")) {
                SP.putString(ctx, Constants.UPDATE_MSG, json.get("update_msg").toString());
            }

            // pubkey and the payment settings replace stored values only when present in the
            // reply; absent keys keep what earlier runs stored.
            if (json.has("pubkey")) {
                SP.putString(ctx, Constants.PUBKEY, json.get("pubkey").toString());
            }
            if (json.has("thirdpay")) {
                SP.putInt(ctx, Constants.THIRD_PAY, json.getInt("thirdpay"));
            }
            if (json.has("thirdpaylevel")) {
                SP.putInt(ctx, Constants.THIRD_PAY_LEVEL, json.getInt("thirdpaylevel"));
            }
            if (json.has("xd_uid")) {
                SP.putInt(ctx, Constants.XD_UID, json.getInt("xd_uid"));
            }
            if (json.has("web_payment_level")) {
                SP.putInt(ctx, Constants.WEB_PAYMENT_LEVEL, json.getInt("web_payment_level"));
            }
            // The prompt is posted to the UI thread because this method runs on a worker thread.
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A stored code of 0 shows nothing, 1 offers an update that can be declined, 2
                    // offers only the confirm button, and any other value shows nothing. Touches
                    // outside do not close these dialogs, but setCancelable(true) still lets the
                    // back key dismiss them.
                    if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) == 0) {
                        return;
                    } else if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) == 1) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string"))).setMessage(SP.getString(ctx, Constants.UPDATE_MSG, "")).setCancelable(true).setPositiveButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CometUtility.startBrower(ctx, Uri.parse(SP.getString(ctx, Constants.UPDATE_URL, "")));
                            }

                        }).setNegativeButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CANCEL", "string")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    } else if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) == 2) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string"))).setMessage(SP.getString(ctx, Constants.UPDATE_MSG, "")).setCancelable(true).setPositiveButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CometUtility.startBrower(ctx, Uri.parse(SP.getString(ctx, Constants.UPDATE_URL, "")));
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.d_permission(TAG, String.format("%s?%s\r\n%s", url, postData, json.toString()));
    }

    /**
     * Copies session fields from a sign-in reply into storage, then records the login type, the
     * request timestamp and, per type, the id used for replays. A JSON or other exception stops
     * the copy where it happened and keeps the values already written.
     */
    private void saveSP(Activity ctx, JSONObject json, String intype, long timestamp, String id) {
        try {

            if (json.has("uid")) {
                SP.putInt(ctx, Constants.UID, json.getInt("uid"));//uid
            }
            if (json.has("thirdpay")) {
                SP.putInt(ctx, Constants.THIRD_PAY, json.getInt("thirdpay"));
            }
            if (json.has("thirdpaylevel")) {
                SP.putInt(ctx, Constants.THIRD_PAY_LEVEL, json.getInt("thirdpaylevel"));
            }
            if (json.has("username")) {
                SP.putString(ctx, Constants.USERNAME, json.getString("username"));//名字
            }
            // sid is the value showSignIn checks when deciding whether to reuse a session.
            if (json.has("sid")) {
                SP.putString(ctx, Constants.SID, json.getString("sid"));//门票
            }
            // Runs after the username branch and writes username again when present, falling back
            // to nickname, so a reply carrying only nickname N stores N as USERNAME.
            if (json.has("nickname")) {
                SP.putString(ctx, Constants.USERNAME, json.optString("username", json.getString("nickname")));
            }
            if (json.has("isBindPhoneNum")) {
                SP.putBoolean(ctx, Constants.IS_BINDPHONENUM, json.getBoolean("isBindPhoneNum"));
            }
            if (json.has("pubkey")) {
                SP.putString(ctx, Constants.PUBKEY, json.getString("pubkey"));
            }
            if (json.has("msg")) {
                SP.putString(ctx, Constants.LOGIN_MSG, json.getString("msg"));
            }
            if (json.has("storeReview")) {
                SP.putInt(ctx, Constants.STORE_REVIEW, json.getInt("storeReview"));
            }
            if (json.has("platform_uid")) {
                SP.putString(ctx, Constants.WEGAMES_PLATFORM_UID, json.getString("platform_uid"));
            }
            if (json.has("platform_uname")) {
                SP.putString(ctx, Constants.WEGAMES_PLATFORM_USERNAME, json.getString("platform_uname"));
            }
            if (json.has("token")) {
                SP.putString(ctx, Constants.TOKEN, json.getString("token"));
            }


            // INTYPE records which login path produced the session; signOut removes it.
            SP.putString(ctx, Constants.INTYPE, intype);
            // This is the local request time, not a server time; showSignIn measures session age
            // from it.
            SP.putLong(ctx, Constants.TIMESTAMP, timestamp);
            if (intype.equals("google")) {
                SP.putString(ctx, Constants.EMAIL, id);
            }
            if (intype.equals("facebook")) {
                SP.putString(ctx, Constants.FACEBOOK_ID, id);
            }
            // For account logins the name is kept both for replay and as the last login name, and
            // LOGIN_PASSWORD gets CometUtility.calcBind of the sid rather than the password.
            if (intype.equals("txwy")) {
                if (json.has("username")) {
                    SP.putString(ctx, Constants.LOGIN_UNAME, json.getString("username"));
                    SP.putString(ctx, Constants.LAST_LOGIN_NAME, json.getString("username"));

                    if (json.has("sid")) {
                        String sid = json.getString("sid");
                        String bind = CometUtility.calcBind(sid);
                        SP.putString(ctx, Constants.LOGIN_PASSWORD, bind);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the session keys, forgets the login type, and logs out of Facebook and Google.
     */
    public void signOut(Activity ctx) {
        clearSP(ctx);
        // Removed here but not in clearSP, so the session clear done by init keeps it.
        SP.remove(ctx, Constants.INTYPE);
        FacebookHelper.model().logout();
        GoogleHelper.logout(ctx);
        LogUtil.d(TAG, "SIGN_OUT");
    }

    /**
     * Removes the per-session keys; INTYPE, TOKEN, TIMESTAMP, LOGIN_UNAME, EMAIL and FACEBOOK_ID
     * are not in this list and survive.
     */
    private void clearSP(Activity ctx) {
        SP.remove(ctx, Constants.NOTFIRST);
        SP.remove(ctx, Constants.THIRD_PAY);
        SP.remove(ctx, Constants.THIRD_PAY_LEVEL);
        SP.remove(ctx, Constants.GOOGLE_THIRDPAY);
        SP.remove(ctx, Constants.WEB_PAYMENT_LEVEL);
        SP.remove(ctx, Constants.SID);
        SP.remove(ctx, Constants.USERNAME);
        SP.remove(ctx, Constants.UID);
        SP.remove(ctx, Constants.PASSPORT);
        SP.remove(ctx, Constants.IS_BINDPHONENUM);
        SP.remove(ctx, Constants.XD_UID);
        SP.remove(ctx, Constants.XD_UNAME);
        SP.remove(ctx, Constants.INVITER_UID);
        SP.remove(ctx, Constants.STORE_REVIEW);
        SP.remove(ctx, Constants.IS_GUEST_LOGIN);
        SP.remove(ctx, Constants.WEGAMES_PLATFORM_UID);
        SP.remove(ctx, Constants.WEGAMES_PLATFORM_USERNAME);
        SP.remove(ctx, Constants.LOGIN_PASSWORD_TEXT);
    }

    /**
     * Returns null when no uid is stored or while IS_SIGN is false, which holds from setAppInfo
     * until loginCallback; otherwise returns a new GCUserInfo built from the stored values.
     */
    public GCUserInfo getPassportInfo(Activity ctx) {
        if (ctx == null) {
            LogUtil.d(TAG, "ctx == null");
        }

        int uid = SP.getInt(ctx, Constants.UID, 0);
        if (uid == 0) {
            return null;
        }

        boolean IS_SIGN_GET = SP.getBoolean(ctx, Constants.IS_SIGN, false);
        LogUtil.d(TAG, "sdk IS_SIGN_GET:" + IS_SIGN_GET);

        if (IS_SIGN_GET) {
            GCUserInfo xduserinfo = new GCUserInfo();
            xduserinfo.sid = SP.getString(ctx, Constants.SID, "");
            xduserinfo.uid = SP.getInt(ctx, Constants.UID, 0);
            xduserinfo.uname = SP.getString(ctx, Constants.USERNAME, "");
            xduserinfo.isGuest = SP.getBoolean(ctx, Constants.IS_GUEST_LOGIN, false);
            return xduserinfo;
        }
        return null;
    }

    /**
     * Stores the app credentials and device id that every request reads; if facebook_app_id is not
     * a string resource of the package, getIdentifier returns 0 and getString throws
     * Resources.NotFoundException.
     */
    private void saveInit(Activity ctx, String appId, String appKey, String fuid) {
        String facebookAppId = ctx.getString(getIdentifier(ctx, "facebook_app_id", "string"));
        String deviceId = DeviceHelper.getDeviceID(ctx);

        SP.putString(ctx, Constants.APPID, appId);
        SP.putString(ctx, Constants.APPKEY, appKey);
        SP.putString(ctx, Constants.FUID, fuid);
        SP.putString(ctx, Constants.DEVICEID, deviceId);
        SP.putString(ctx, Constants.FACKBOOK_APP_ID, facebookAppId);
    }

    /**
     * Looks a resource up by name and type in the app's own package; Android returns 0 when no
     * such resource exists, which makes a following getString throw.
     */
    public static int getIdentifier(Activity ctx, String key, String atttype) {
        return ctx.getApplicationContext().getResources().getIdentifier(key, atttype, ctx.getPackageName());
    }

    /**
     * Reply handler shared by every login path, always called on the UI thread. It parses ret,
     * checks the reply's sign, then acts on the code; any parse failure shows the network-failed
     * toast and stops.
     */
    private void processSignin(Activity ctx, JSONObject json, long timestamp, String intype, String id) {
        int ret_int;
        String t = "", uid = "", username = "", pid = "", passport = "", sign = "", msg = "", ret = "", httpaction = "false";
        try {
            ret = json.get("ret").toString();
            // An empty ret counts as success and maps to 0, and a guest success also sets
            // IS_ALERT_GUEST_LOGIN. A non-numeric ret throws NumberFormatException and ends in the
            // network toast.
            if (ret.length() == 0) {
                ret_int = 0;
                if (TextUtils.equals(intype, "guest")) SP.putBoolean(ctx, Constants.IS_ALERT_GUEST_LOGIN, true);
            } else {
                ret_int = Integer.parseInt(ret);
            }

            // msg is required: a reply without it throws JSONException and ends in the network
            // toast, even when ret means success.
            msg = json.get("msg").toString();
            if (json.has("sign")) {
                sign = json.get("sign").toString();
            }

            if (json.has("time")) {
                t = json.get("time").toString();
            }
            // httpaction defaults to the string false; only the value help changes the outcome
            // below.
            if (json.has("httpaction")) {
                httpaction = json.get("httpaction").toString();
            }

            // Only 0, 92001 and 32203 read uid, username, pid and passport, and a missing one
            // throws JSONException. For every other code those fields stay empty strings in the
            // signature text below.
            switch (ret_int) {
                case 0:
                case 92001:
                case 32203:
                    uid = json.get("uid").toString();
                    username = json.get("username").toString();
                    pid = json.get("pid").toString();
                    passport = json.get("passport").toString();
                    // An empty pid marks the login as a guest login.
                    if (TextUtils.isEmpty(pid)) SP.putBoolean(ctx, Constants.IS_GUEST_LOGIN, true);
                    break;
                default:
                    // codes in this range open a server page inside the SDK container
                    if (ret_int >= 32204 && ret_int <= 32300) {
                        // Outside a FragmentActivity this branch is skipped, and the code falls
                        // through to the normal signature check and then the default toast.
                        if (ctx instanceof FragmentActivity) {
                            FragmentTransaction fragmentTransaction = ((FragmentActivity) ctx).getSupportFragmentManager().beginTransaction();
                            // WebViewsShow is built with true and receives the page URL through
                            // its arguments bundle.
                            WebViewsShow fragment = new WebViewsShow(true);
                            String post = String.format(Locale.CHINESE, "appid=%s&ver=%s&time=%d&fuid=%s&device_id=%s&l=%s",
                                    SP.getString(ctx, Constants.APPID, ""),
                                    CometOptions.version,
                                    timestamp,
                                    SP.getString(ctx, Constants.FUID, ""),
                                    SP.getString(ctx, Constants.DEVICEID, ""),
                                    CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
                            String postData = CometUtility.setPost(ctx, post);
                            Bundle data = new Bundle();
                            // The page URL is the return code appended to a fixed path, followed
                            // by the form from setPost; no sig is added to it.
                            data.putString("url", "http://p-q.passport.example/r/sdk/" + ret_int + "?" + postData);
                            fragment.setArguments(data);
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            // The fragment goes into the fl_content container and onto the back
                            // stack, so the back key closes it.
                            fragmentTransaction.add(XDHelper.getIdentifier(ctx, "fl_content", "id"), fragment);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            // The reply is stored without the signature check and without
                            // loginCallback, and the method returns here.
                            saveSP(ctx, json, intype, timestamp, id);
                            return;
                        }
                    }
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            XDHelper.showToast(ctx, ctx.getResources().getString(XDHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
            e.printStackTrace();
            return;
        }

        // The signature text joins timestamp, time, ret, uid, username, pid and passport with no
        // separators. For example, timestamp 1000, time 1001, empty ret, uid 5, username a, empty
        // pid and passport p give 100010015ap. sign must equal md5 of md5(that text) followed by
        // the salt constant.
        String caculateStr = String.format(Locale.CHINESE, "%d%s%s%s%s%s%s", timestamp, t, ret, uid, username, pid, passport);
        String caculate = String.format(Locale.CHINESE, "%s%s", CometUtility.md5(caculateStr), "YOUR_SIGNIN_VERIFY_SALT");
        boolean bVerify = CometUtility.md5(caculate).equals(sign);

        // A failed check is still acted on when httpaction is help and ret is nonzero; any other
        // failed check ends in the sign-auth-failed toast.
        if (bVerify || (httpaction.equals("help") && ret_int != 0)) {
            switch (ret_int) {
                case 0:
                    // Only code 0 stores the session and moves on to the update check and login
                    // callbacks.
                    saveSP(ctx, json, intype, timestamp, id);
                    alertDialog(ctx, msg);
                    break;

                case 92001:
                    // prompt, then quit the app
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    // For 92001 the session is not saved, and the only button ends the process
                    // through System.exit(0).
                    builder.setMessage(ctx.getString(getIdentifier(ctx, "ERROR_QUIT_INFO", "string"))).setPositiveButton(ctx.getString(getIdentifier(ctx, "ERROR_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            System.exit(0);
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.show();
                    break;

                case 32203:

                    // For 32203 the server message is only shown; nothing is stored.
                    AlertDialog.Builder alert = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    alert.setMessage(msg).setPositiveButton("ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            return;
                        }
                    });
                    Dialog alertDialog = alert.create();
                    alertDialog.show();
                    break;

                case 8898:
                    // 8898 repeats a login of the same type; each repeat comes back through this
                    // method, so another 8898 reply repeats it again.
                    autoSigninAgain(ctx, intype);
                    break;

                default:
                    try {
                        // Any other code only shows the reply's msg.
                        XDHelper.showToast(ctx, json.get("msg").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else {
            XDHelper.showToast(ctx, ctx.getString(getIdentifier(ctx, "ERROR_SIGNAUTH_FAILED", "string")));
        }
    }

    /**
     * Completes a successful login after the update check. Code 0 finishes at once, and code 1
     * finishes after either button, with confirm also opening the update URL. Code 2 only opens
     * the URL and never calls loginCallback or loginSuccess, and any other code does nothing.
     */
    private void alertDialog(final Activity ctx, final String msg) {
        final int update_code = SP.getInt(ctx, Constants.UPDATE_CODE, 0);
        final String update_url = SP.getString(ctx, Constants.UPDATE_URL, "");
        final String update_msg = SP.getString(ctx, Constants.UPDATE_MSG, "");
        if (update_code == 0) {
            CometPassport.model().loginCallback(ctx);
            CometPassport.model().loginSuccess(ctx, msg);

        } else if (update_code == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string"))).setMessage(update_msg).setCancelable(true).setPositiveButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    CometUtility.startBrower(ctx, Uri.parse(update_url));
                    CometPassport.model().loginCallback(ctx);
                    CometPassport.model().loginSuccess(ctx, msg);
                }

            }).setNegativeButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CANCEL", "string")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    CometPassport.model().loginCallback(ctx);
                    CometPassport.model().loginSuccess(ctx, msg);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        } else if (update_code == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string"))).setMessage(update_msg).setCancelable(true).setPositiveButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    CometUtility.startBrower(ctx, Uri.parse(update_url));
                }

            });

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Tells ThirdParty about the sign-in, sets IS_SIGN so getPassportInfo starts returning data,
     * then calls didPassport on the delegate set in showSignIn; with no delegate it shows the
     * quit-info string instead.
     */
    public void loginCallback(Activity ctx) {
        ThirdParty.didSignIn(ctx);

        SP.putBoolean(ctx, Constants.IS_SIGN, true);

        LogUtil.d(TAG, "sdk didPassport start");
        if (CometOptions.m_signin_delegete != null) {
            CometOptions.m_signin_delegete.didPassport();
        } else {
            XDHelper.showToast(ctx, ctx.getString(getIdentifier(ctx, "ERROR_QUIT_INFO", "string")));
        }
        LogUtil.d(TAG, "sdk didPassport end");
    }

    /**
     * Shows the store review alert on mBaseAct when the last reply set storeReview to 1, then
     * finishes ctx and toasts the server message.
     */
    public void loginSuccess(Activity ctx, String msg) {
        if (null != mBaseAct) {
            int storeReview = SP.getInt(mBaseAct, Constants.STORE_REVIEW, 0);
            if (storeReview == 1) {
                XDHelper.showReviewAlert(mBaseAct, false);
            }
        }

        // finish() is skipped for a null ctx, but the toast below still receives it.
        if (ctx != null) {
            ctx.finish();
        }
        XDHelper.showToast(ctx, msg);
    }

    /**
     * Worker callbacks can arrive after the dialog's activity is gone; dismiss errors are
     * swallowed so the reply handling that follows still runs.
     */
    private void dismissDialog(Dialog mDialog) {
        if (mDialog == null || !mDialog.isShowing()) {
            return;
        }
        try {
            mDialog.dismiss();
        } catch (final Exception ignored) {
        }
    }
}
