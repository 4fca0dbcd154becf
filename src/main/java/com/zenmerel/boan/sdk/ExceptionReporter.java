/*
 * Sends an error text with the game id, version name and device number as a form post to the SDK
 * server url. Without a caller callback, a default one only logs the server's reply or the I/O
 * failure's message.
 */
package com.zenmerel.boan.sdk;

import android.content.Context;

import com.zenmerel.boan.pub.LogUtil;
import com.zenmerel.boan.pub.SDKUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts an exception report to the SDK server.
 */
public class ExceptionReporter {
    public static void reportException(String text, Context ctx, SDKUtils.CallBack callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("text", text);
        // Read through SDKUtils from the given context rather than from SdkCore's current
        // activity.
        params.put("gameId", SDKUtils.getGameID(ctx));
        params.put("version", SDKUtils.getVersionName(ctx));
        params.put("deviceNo", SDKUtils.getDeviceNo(ctx));
        if (callBack == null) {
            callBack = new SDKUtils.CallBack() {
                @Override
                public void success(String result, Map<String, List<String>> headers) {
                    LogUtil.i("reportException", result);
                }

                @Override
                public void fail(IOException error) {
                    LogUtil.e("reportException fail: " + error.getMessage());
                }
            };
        }
        SDKUtils.httpPostFrom(SdkCore.getInstance().getUrl(), params, callBack);
    }
}
