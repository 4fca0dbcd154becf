package com.zenmerel.boan.sdk;

import okhttp3.FormBody;

/**
 * A url-encoded form body.
 */
public class HttpFormBody extends HttpRequestBody {
    HttpFormBody(FormBody body) {
        super(body);
    }

    public static class Builder {
        private final FormBody.Builder builder = new FormBody.Builder();

        public Builder add(String name, String value) {
            builder.add(name, value);
            return this;
        }

        public HttpFormBody build() {
            return new HttpFormBody(builder.build());
        }
    }
}
