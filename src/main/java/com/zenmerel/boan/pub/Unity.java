/*
 * Static entry points called from the Unity game; each takes a string and returns a string or
 * answers through a UnityCallBack. They forward to the SdkCore singleton, SDKUtils and
 * ExceptionReporter, using UnityPlayer.currentActivity wherever a context is needed. U3dToSdk and
 * asynU3dToSdk read a JSON envelope with an int "cmd" and an object "data". They route commands 1
 * to 4 to SdkCore and larger numbers to CommandDispatcher.
 */
package com.zenmerel.boan.pub;

import android.util.Log;

import com.zenmerel.boan.sdk.CommandDispatcher;
import com.zenmerel.boan.sdk.ExceptionReporter;
import com.zenmerel.boan.sdk.SdkCore;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Unity {
    /**
     * 返回资源目录
     */
    public static String GetResourceDir(String param){
        // The parameter is ignored; this is the same folder SDKUtils.unZip checks for free space.
        return SDKUtils.getFilesDir(UnityPlayer.currentActivity,"assetbundles_android");
    }

    /**
     * 返回版本名
     */
    public static String GetVersionName(String param){
        return SdkCore.getInstance().getVersionName();
    }

    /**
     * 返回版本号
     */
    public static String GetVersionCode(String param){
        return SdkCore.getInstance().getVersionCode();
    }

    /**
     * 返回对应的渠道id
     */
    public static String GetChannelID(String param){
        return SdkCore.getInstance().getChannelId();
    }

    /**
     * 返回对应的服务器URL
     */
    public static String GetURL(String param){
        return SdkCore.getInstance().getUrl();
    }

    /**
     * 上报异常
     */
    public static String ReportExcepton(String param){
        ExceptionReporter.reportException(param,UnityPlayer.currentActivity,null);
        // Returns "success" whatever the reporter does with the report.
        return "success";
    }

    /**
     * 返回游戏id
     */
    public static String GetGameID(String param){
        return SdkCore.getInstance().getGameId();
    }

    /**
     * 初始化函数，返回是否为调试模式
     */
    public static String Init(String param) {
        SdkCore.getInstance().init();
        // Gives the game "true" or "false" as text.
        return String.valueOf(SdkCore.getInstance().isDebug());
    }

    /**
     * 退出程序
     */
    public static String ExitApp(String param) {
        SdkCore.getInstance().exitApp();
        return "success";
    }

    /**
     * 对json参数签名
     */
    public static String Sign(String param){
        // The parameter must be a JSON object, e.g. {"b":2,"a":1}; it is flattened into a map and
        // signed, and malformed JSON returns "fail".
        try {
            JSONObject json = new JSONObject(param);
            Map<String, Object> data = SDKUtils.JsonObjToMap(json);
            return SdkCore.getInstance().sign(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "fail";
    }

    /**
     * 登录，失败时将userData原样回调
     */
    public static void Login(UnityCallBack callBack,String userData){
        try {
            // Only an exception thrown during this call sends userData back; outcomes SdkCore
            // reports later do not pass through here.
            SdkCore.getInstance().login(callBack);
        }catch (Exception e){
            e.printStackTrace();
            callBack.onResult(userData);
        }
    }

    /**
     * 注销
     */
    public static String Logout(String param) {
        SdkCore.getInstance().logout();
        return "success";
    }

    public static String U3dToSdk(String param){
        if(SdkCore.getInstance().isDebug()) {
            Log.d("Unity",String.format("U3dToSdk param=%s",param));
        }
        try {
            JSONObject json = new JSONObject(param);
            int cmd = json.getInt("cmd");
            JSONObject data = json.getJSONObject("data");
            Map<String, Object> map = SDKUtils.JsonObjToMap(data);
            // Commands 1 to 4 return "success", zero or negative ones return e.g. "error=0", and
            // any larger one returns the dispatcher's answer wrapped in JSON. A missing "cmd" or
            // "data" field, or "data" that is not an object, returns "Exception".
            switch (cmd) {
                case SourceInterface.ENTER_GAME:
                    SdkCore.getInstance().enterGame(map);
                    break;
                case SourceInterface.LEVEL_UP:
                    SdkCore.getInstance().levelUp(map);
                    break;
                case SourceInterface.CALL_PAY:
                    SdkCore.getInstance().callPay(map);
                    break;
                case SourceInterface.CHECK_TOKEN_RESULT:
                    SdkCore.getInstance().checkTokenResult(map);
                    break;
                default:
                    // commands up to 4 that are not handled above are invalid
                    if(cmd <= 4){
                        return String.format("error=%d",cmd);
                    }
                    String cbJson = CommandDispatcher.dispatch(cmd,map,UnityPlayer.currentActivity);
                    JSONObject rJson = new JSONObject();
                    rJson.put("cmd",cmd);
                    // cbJson is stored as a string value, so the game receives "data" as escaped
                    // JSON text, not as a nested object.
                    rJson.put("data",cbJson);
                    if(SdkCore.getInstance().isDebug()) {
                        Log.d("Unity",String.format("U3dToSdk return=%s",rJson.toString()));
                    }
                    return rJson.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "Exception";
        }
        return "success";
    }

    /**
     * The callback is passed on only for commands above 4; commands 1 to 4 act as in U3dToSdk and
     * log a warning. Zero or negative commands and unparsable input never reach the callback.
     */
    public static void asynU3dToSdk(String param,UnityCallBack callBack){
        if(SdkCore.getInstance().isDebug()) {
            Log.d("Unity",String.format("u3dToSdkCB param=%s",param));
        }
        try {
            JSONObject json = new JSONObject(param);
            int cmd = json.getInt("cmd");
            JSONObject data = json.getJSONObject("data");
            Map<String, Object> map = SDKUtils.JsonObjToMap(data);
            switch (cmd) {
                case SourceInterface.ENTER_GAME:
                    Log.w("Unity","current interface is asyn");
                    SdkCore.getInstance().enterGame(map);
                    break;
                case SourceInterface.LEVEL_UP:
                    Log.w("Unity","current interface is asyn");
                    SdkCore.getInstance().levelUp(map);
                    break;
                case SourceInterface.CALL_PAY:
                    Log.w("Unity","current interface is asyn");
                    SdkCore.getInstance().callPay(map);
                    break;
                case SourceInterface.CHECK_TOKEN_RESULT:
                    Log.w("Unity","current interface is asyn");
                    SdkCore.getInstance().checkTokenResult(map);
                    break;
                default:
                    // commands up to 4 are not dispatched
                    if(cmd <= 4){
                        Log.w("Unity","current interface is asyn");
                        break;
                    }
                    CommandDispatcher.dispatch(cmd,map,UnityPlayer.currentActivity,callBack);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
