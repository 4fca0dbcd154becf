package com.zenmerel.boan.pub;

import java.util.Map;

import org.json.JSONObject;

/**
 * Callback set for login, payment, game entry and upgrade events.
 */
public interface SourceInterface {

    /**
     * true:测试模式
     * false:发行模式
     */
    boolean debugSDK();

    /**
     * 初始化前回调
     * @param gameData 游戏自定义数据
     */
    void initBefore(Map<String,Object> gameData);

    /**
     * 初始化后回调
     * @param gameData 游戏自定义数据
     */
    void initAfter(Map<String,Object> gameData,String lynToken);

    /**
     * 登录
     */
    void login(CheckToken checkToken);

    /**
     * 进入游戏成功回调
     * @param roleData 角色自定义数据
     */
    void enterGameSuccess(Map<String,Object> roleData,String uid);

    /**
     * 进入游戏失败
     */
    void enterGameFail(Map<String,Object> roleData);

    /**
     * 支付成功回调
     * @param orderInfo 支付订单信息
     */
    void callPaySuccess(Map<String,Object> orderInfo,JSONObject result);

    /**
     * 调用支付关闭回调
     */
    void callPayClose(Map<String,Object> orderInfo);

    /**
     * 调用支付失败回调
     */
    void callPayFail(Map<String,Object> orderInfo,int errNo,String eMsg);

    /**
     * 支付前回调
     * @param orderInfo 支付订单信息
     */
    void callPayBefore(Map<String,Object> orderInfo);

    /**
     * 退出游戏回调
     */
    void exitApp();

    /**
     * 玩家注销回调
     */
    void logout();

    /**
     * 游戏升级成功回调
     */
    void upgradeSuccess(Map<String,Object> nextVersionInfo,String newVersionInfo);
    void upgradeFail(Map<String,Object> nextVersionInfo);

    /**
     * 登录成功回调
     * @param gameUid 游戏uid
     */
    void loginSuccess(String gameUid);
    void loginFail(String failMsg);

    /**
     * 获得登录检测的url
     */
    String getCheckURL();

    /**
     * Command codes read from "cmd" in Unity.U3dToSdk and asynU3dToSdk. Codes up to 4 are reserved
     * there: a code in that range not listed here is rejected, and only codes above 4 go to
     * CommandDispatcher.
     */
    int ENTER_GAME = 1;
    int LEVEL_UP = 2;
    int CALL_PAY = 3;
    int CHECK_TOKEN_RESULT = 4;
    String LYN_SEPARATE = "[@*L_Y_N*@]";

}
