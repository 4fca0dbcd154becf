/*
 * A lazily created singleton that forwards the game's login, role, payment and exit calls to the
 * channel object made in init, and keeps the game uid from a successful token check and the latest
 * role map. init must run first, since the other calls use the channel without a null check.
 */
package com.zenmerel.boan.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.bradanix.GameCaffSDK;
import com.unity3d.player.UnityPlayer;
import com.zenmerel.boan.pub.CheckToken;
import com.zenmerel.boan.pub.SDKUtils;
import com.zenmerel.boan.pub.SourceInterface;
import com.zenmerel.boan.pub.UnityCallBack;

import java.util.HashMap;
import java.util.Map;

/**
 * Behind every Unity call: holds the channel (source), the signed-in game uid and the current role.
 */
public class SdkCore {
    private static SdkCore instance;

    private SourceInterface source;
    /**
     * Set by checkTokenResult and cleared by logout; enterGame succeeds only while it is
     * non-empty.
     */
    private volatile String uid = "";
    private volatile Map<String, Object> role = new HashMap<>();

    public static synchronized SdkCore getInstance() {
        if (instance == null) {
            instance = new SdkCore();
        }
        return instance;
    }

    /**
     * The activity Unity currently shows; every context-based call depends on it being set.
     */
    private Activity ctx() {
        return UnityPlayer.currentActivity;
    }

    public void init() {
        Activity activity = ctx();
        SDKUtils.init(activity.getAssets());
        source = new GameCaffSDK(activity);
        Map<String, Object> gameData = new HashMap<>();
        // The same map goes to both steps, so anything initBefore puts in it reaches initAfter.
        source.initBefore(gameData);
        source.initAfter(gameData, "");
    }

    public String getVersionName() {
        return SDKUtils.getVersionName(ctx());
    }

    public String getVersionCode() {
        return SDKUtils.getVersionCode(ctx());
    }

    public String getChannelId() {
        return SDKUtils.getMetaDataString(ctx(), "CHANNEL_ID");
    }

    public String getUrl() {
        return SDKUtils.getUri();
    }

    public String getGameId() {
        return SDKUtils.getGameID(ctx());
    }

    public boolean isDebug() {
        // False before init, so signing works before a channel exists.
        return source != null && source.debugSDK();
    }

    public String sign(Map<String, Object> map) {
        return SDKUtils.sign(map, isDebug());
    }

    public void login(UnityCallBack callBack) {
        source.login(new CheckToken(source, callBack));
    }

    /** The game's verdict on the token: "uid" (empty or missing = failure), "msg". */
    public void checkTokenResult(Map<String, Object> map) {
        Object gameUid = map.get("uid");
        // A uid of "" counts as failure too, e.g. {"uid":""} calls loginFail with msg, or "" when
        // msg is missing.
        if (gameUid != null && !TextUtils.isEmpty(gameUid.toString())) {
            uid = gameUid.toString();
            source.loginSuccess(uid);
        } else {
            Object msg = map.get("msg");
            source.loginFail(msg == null ? "" : msg.toString());
        }
    }

    public void enterGame(Map<String, Object> roleData) {
        // Stored even when entering fails, so later commands use this role.
        role = roleData;
        if (!TextUtils.isEmpty(uid)) {
            source.enterGameSuccess(roleData, uid);
        } else {
            source.enterGameFail(roleData);
        }
    }

    public void levelUp(Map<String, Object> roleData) {
        Object level = roleData.get("level");
        if (level != null) {
            // Only a role with a level replaces the stored one.
            role = roleData;
            source.upgradeSuccess(roleData, level.toString());
        } else {
            source.upgradeFail(roleData);
        }
    }

    /** The role that enterGame/levelUp gave (empty before). */
    public Map<String, Object> getRole() {
        return role;
    }

    public void callPay(Map<String, Object> order) {
        source.callPayBefore(order);
    }

    public void logout() {
        source.logout();
        // Cleared after the channel's logout, so a following enterGame reports failure until the
        // next token check.
        uid = "";
    }

    public void exitApp() {
        source.exitApp();
        ctx().finish();
    }
}
