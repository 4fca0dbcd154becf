package com.zenmerel.boan.sdk;

import okhttp3.RequestBody;

public class HttpRequestBody {
    final RequestBody body;

    HttpRequestBody(RequestBody body) {
        this.body = body;
    }

    public static HttpRequestBody create(HttpMediaType contentType, String content) {
        return new HttpRequestBody(RequestBody.create(content, contentType == null ? null : contentType.mediaType));
    }
}
