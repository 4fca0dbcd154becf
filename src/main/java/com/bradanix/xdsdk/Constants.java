/*
 * Names of the keys under which the SDK keeps values in SP, shared so that writers and readers
 * agree. Changing a value here orphans anything stored under the old name.
 */
package com.bradanix.xdsdk;

/**
 * Keys of the SDK's stored values (SP).
 */
public final class Constants {
    public static final String ADVERTISING_ID = "advertising_id";
    public static final String APPID = "appid";
    public static final String APPKEY = "appkey";
    public static final String DEVICEID = "deviceid";
    public static final String EMAIL = "email";
    /**
     * Read by MainActivity after a Facebook success and passed to signWithFb.
     */
    public static final String FACEBOOK_ID = "facebook_id";
    public static final String FACKBOOK_APP_ID = "fackbook_app_id";
    public static final String FUID = "fuid";
    /**
     * Email of the device's first Google account, written by GoogleHelper.geteEmail.
     */
    public static final String GOOGLE_OPENID = "google_openid";
    public static final String GOOGLE_THIRDPAY = "google_thirdpay";
    /**
     * Sign-in type; when it is present, MainActivity may start autoSignin with it.
     */
    public static final String INTYPE = "intype";
    public static final String INVITER_UID = "inviter_uid";
    public static final String IS_ALERT_GUEST_LOGIN = "is_alert_guest_login";
    public static final String IS_BINDPHONENUM = "is_bindphonenum";
    public static final String IS_GUEST_LOGIN = "is_guest_login";
    public static final String IS_SIGN = "is_sign";
    public static final String LANGUAGE = "language";
    public static final String LAST_LOGIN_NAME = "last_login_name";
    public static final String LOGIN_MSG = "login_msg";
    /**
     * Holds calcBind of the session sid, compared in verifyPassword.
     */
    public static final String LOGIN_PASSWORD = "login_password";
    /**
     * MD5 of APPID plus the typed password, written by MainActivity.readAccount.
     */
    public static final String LOGIN_PASSWORD_TEXT = "login_password_text";
    public static final String LOGIN_TYPE = "login_type";
    public static final String LOGIN_UNAME = "login_uname";
    public static final String NOTFIRST = "notfirst";
    public static final String PASSPORT = "passport";
    /**
     * Billing public key, read by getIABPubkey; the example waits until it is non-empty before
     * signing in.
     */
    public static final String PUBKEY = "pubkey";
    public static final String SERVER_ID = "server_id";
    public static final String SID = "sid";
    public static final String STORE_REVIEW = "store_review";
    public static final String THIRD_PAY = "third_pay";
    public static final String THIRD_PAY_LEVEL = "third_pay_level";
    public static final String TIMESTAMP = "timestamp";
    public static final String TOKEN = "token";
    public static final String UID = "uid";
    public static final String UPDATE_CODE = "update_code";
    public static final String UPDATE_MSG = "update_msg";
    public static final String UPDATE_URL = "update_url";
    public static final String USERNAME = "username";
    public static final String WEB_PAYMENT_LEVEL = "web_payment_level";
    public static final String WEGAMES_PLATFORM_UID = "wegames_platform_uid";
    public static final String WEGAMES_PLATFORM_USERNAME = "wegames_platform_username";
    public static final String XD_UID = "xd_uid";
    public static final String XD_UNAME = "xd_uname";
    /**
     * Fallback UUID made once by DeviceHelper when ANDROID_ID is empty.
     */
    public static final String DEVICE_UUID = "device_uuid";
    /**
     * UUID made once by CustomDeviceIdHelper and also copied to DEVICEID.
     */
    public static final String CUSTOM_DEVICE_ID = "custom_device_id";
}
