/*
 * Adapts the SourceInterface callbacks to this channel. initBefore hands CometPassport the app id,
 * key and fuid read from string resources; login shows the sign-in screen and passes the signed-in
 * uid and sid to CheckToken; callPayBefore turns an order map into an IabPayment call. Payment
 * outcomes come back through PaymentListener and are routed to callPaySuccess or callPayClose,
 * while a failure before the purchase starts goes to callPayFail. Most other callbacks only log,
 * and every method works on the Activity given at construction.
 */
package com.bradanix;

import android.app.Activity;

import com.bradanix.billing.SkuDetails;
import com.bradanix.xdsdk.CometPassport;
import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.utils.LogUtil;
import com.zenmerel.boan.pub.CheckToken;
import com.zenmerel.boan.pub.SourceInterface;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bradanix channel: sign-in through CometPassport, payment through IabPayment.
 */
public class GameCaffSDK implements SourceInterface {
    private static final String TAG = "SDK GameCaffSDK";

    /**
     * Outcome of a payment from IabPayment: onPayment with the bought product's details, which may
     * be null, or onCancel.
     */
    public interface PaymentListener {
        void onPayment(SkuDetails details);

        void onCancel();
    }

    /**
     * Called by the sign-in flow when it is done; the receiver reads the outcome from
     * getPassportInfo, not from arguments.
     */
    public interface SignInDelegete {
        void didPassport();
    }

    private final Activity activity;

    public GameCaffSDK(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean debugSDK() {
        return BuildConfig.DEBUG;
    }

    @Override
    public void initBefore(Map<String, Object> gameData) {
        // A missing resource reaches CometPassport as "", not as an error, because getThirdParty
        // returns "" for an unknown name.
        CometPassport.model().setAppInfo(activity, XDHelper.getThirdParty(activity, "gamecaff_app_id"),
                XDHelper.getThirdParty(activity, "gamecaff_app_key"), XDHelper.getThirdParty(activity, "gamecaff_fuid"));
    }

    @Override
    public void initAfter(Map<String, Object> gameData, String lynToken) {
        LogUtil.d(TAG, "initAfter");
    }

    @Override
    public void login(final CheckToken checkToken) {
        CometPassport.model().showSignIn(activity, new SignInDelegete() {
            @Override
            public void didPassport() {
                GCUserInfo info = CometPassport.model().getPassportInfo(activity);
                // A null info means no passport user is stored. The failure is shown as a toast
                // and CheckToken is never called.
                if (info == null) {
                    loginFail("not signed in");
                    return;
                }
                // uid is an int on GCUserInfo, so it is turned into text for the token check, e.g.
                // 42 becomes "42".
                checkToken.check(String.valueOf(info.uid), info.sid);
            }
        }, false);
    }

    @Override
    public void enterGameSuccess(Map<String, Object> roleData, String uid) {
        LogUtil.d(TAG, "enterGameSuccess uid=" + uid + " role=" + roleData);
    }

    @Override
    public void enterGameFail(Map<String, Object> roleData) {
        LogUtil.d(TAG, "enterGameFail role=" + roleData);
    }

    @Override
    public void callPaySuccess(Map<String, Object> orderInfo, JSONObject result) {
        LogUtil.d(TAG, "callPaySuccess order=" + orderInfo + " result=" + result);
    }

    @Override
    public void callPayClose(Map<String, Object> orderInfo) {
        LogUtil.d(TAG, "callPayClose order=" + orderInfo);
    }

    @Override
    public void callPayFail(Map<String, Object> orderInfo, int errNo, String eMsg) {
        LogUtil.d(TAG, "callPayFail order=" + orderInfo + " errNo=" + errNo + " msg=" + eMsg);
    }

    /** Order keys: "productId", "serverId", "mark", "level". */
    @Override
    public void callPayBefore(final Map<String, Object> orderInfo) {
        // str turns a missing or null value into "", so an absent productId fails here with errNo
        // 1 and no purchase is started.
        String productId = str(orderInfo.get("productId"));
        if (productId.isEmpty()) {
            callPayFail(orderInfo, 1, "no productId");
            return;
        }
        // level accepts a Number or numeric text: 2 or "2" give 2, a missing level gives 0, and
        // text such as "two" throws NumberFormatException out of this method.
        IabPayment.payWithProductID(activity, productId, str(orderInfo.get("serverId")), str(orderInfo.get("mark")),
                level(orderInfo.get("level")), new PaymentListener() {
                    @Override
                    public void onPayment(SkuDetails details) {
                        JSONObject result = new JSONObject();
                        try {
                            // A null details still reports success, with an empty result object.
                            if (details != null) {
                                result.put("productId", details.getSku());
                                result.put("price", details.getPrice());
                                result.put("title", details.getTitle());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callPaySuccess(orderInfo, result);
                    }

                    @Override
                    public void onCancel() {
                        callPayClose(orderInfo);
                    }
                });
    }

    @Override
    public void exitApp() {
        LogUtil.d(TAG, "exitApp");
    }

    @Override
    public void logout() {
        CometPassport.model().signOut(activity);
    }

    @Override
    public void upgradeSuccess(Map<String, Object> roleData, String level) {
        LogUtil.d(TAG, "upgradeSuccess level=" + level + " role=" + roleData);
    }

    @Override
    public void upgradeFail(Map<String, Object> roleData) {
        LogUtil.d(TAG, "upgradeFail role=" + roleData);
    }

    @Override
    public void loginSuccess(String gameUid) {
        LogUtil.d(TAG, "loginSuccess gameUid=" + gameUid);
    }

    @Override
    public void loginFail(String failMsg) {
        LogUtil.d(TAG, "loginFail " + failMsg);
        XDHelper.showToast(activity, failMsg);
    }

    @Override
    public String getCheckURL() {
        // Read from the check_url string resource; "" when the resource is absent.
        return XDHelper.getThirdParty(activity, "check_url");
    }

    private static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    private static int level(Object value) {
        // Numbers are truncated by intValue, e.g. 2.7 becomes 2. Text is trimmed first, so " 3 "
        // gives 3.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = str(value).trim();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }
}
