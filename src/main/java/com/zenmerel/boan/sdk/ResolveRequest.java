package com.zenmerel.boan.sdk;

import okhttp3.Route;

/**
 * What a Resolver is asked about: the route a request took.
 */
public class ResolveRequest {
    final Route route;

    public ResolveRequest(Route route) {
        this.route = route;
    }
}
