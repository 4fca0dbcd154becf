package com.zenmerel.boan.sdk;

import okhttp3.OkHttpClient;

/**
 * Sends HttpRequests through one OkHttpClient.
 */
public class HttpClient {
    private final OkHttpClient client = new OkHttpClient();

    public HttpCall newCall(HttpRequest request) {
        return new HttpCall(client.newCall(request.request));
    }
}
