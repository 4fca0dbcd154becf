/*
 * Verifies a channel login with the SDK server: check builds a signed form from uid, sid and the
 * game id, posts it to the channel's check url, and passes the raw reply to the game or, on an I/O
 * failure, reports a login failure to the channel.
 */
package com.zenmerel.boan.pub;

import com.zenmerel.boan.sdk.SdkCore;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Given to the channel's login: posts the player's uid and sid, signed, to the check url and hands
 * the reply to the game's callback.
 */
public class CheckToken {
    private final SourceInterface source;
    private final UnityCallBack callBack;

    public CheckToken(SourceInterface source, UnityCallBack callBack) {
        this.source = source;
        this.callBack = callBack;
    }

    public void check(String uid, String sid) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("sid", sid);
        params.put("gameId", SdkCore.getInstance().getGameId());
        // The sign is computed before it is added, so it covers only uid, sid and gameId.
        params.put("sign", SdkCore.getInstance().sign(params));
        SDKUtils.httpPostFrom(source.getCheckURL(), params, new SDKUtils.CallBack() {
            @Override
            public void success(String result, Map<String, List<String>> headers) {
                callBack.onResult(result);
            }

            @Override
            public void fail(IOException error) {
                source.loginFail(error.getMessage());
            }
        });
    }
}
