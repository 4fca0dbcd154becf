package com.zenmerel.boan.sdk;

public interface Resolver {
    Resolver EMPTY = new Resolver() {
        @Override
        public HttpRequest resolve(ResolveRequest input, HttpResponse output) {
            return null;
        }
    };

    HttpRequest resolve(ResolveRequest input, HttpResponse output);
}
