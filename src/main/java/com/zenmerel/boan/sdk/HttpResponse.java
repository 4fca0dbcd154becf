package com.zenmerel.boan.sdk;

import okhttp3.Headers;

/**
 * A finished response whose body has already been read.
 */
public class HttpResponse {
    private final int code;
    private final Headers headers;
    private final Body body;

    HttpResponse(int code, Headers headers, String body) {
        this.code = code;
        this.headers = headers;
        this.body = new Body(body);
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public int code() {
        return code;
    }

    public Body body() {
        return body;
    }

    public Headers headers() {
        return headers;
    }

    public static class Body {
        private final String text;

        Body(String text) {
            this.text = text;
        }

        public String string() {
            return text;
        }
    }
}
