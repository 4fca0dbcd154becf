/*
 * Maps an OkHttp route and response to a follow-up request; EMPTY always returns null.
 */
package com.zenmerel.boan.sdk;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public interface Resolver {
    Resolver EMPTY = new Resolver() {
        @Override
        public Request resolve(Route route, Response response) {
            return null;
        }
    };

    Request resolve(Route route, Response response);
}
