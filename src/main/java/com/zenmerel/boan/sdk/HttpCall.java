package com.zenmerel.boan.sdk;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * One request on its way. The body is read before onResponse, and a failed read goes to onFailure.
 */
public class HttpCall {
    private final Call call;

    HttpCall(Call call) {
        this.call = call;
    }

    public void enqueue(final HttpCallback callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                callback.onFailure(HttpCall.this, e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                HttpResponse result;
                try {
                    result = new HttpResponse(response.code(), response.headers(), response.body().string());
                } catch (IOException e) {
                    callback.onFailure(HttpCall.this, e);
                    return;
                } finally {
                    response.close();
                }
                callback.onResponse(HttpCall.this, result);
            }
        });
    }
}
