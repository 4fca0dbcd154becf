// Stand-in for the attribution and ad SDKs: each call only records its event in `events`.
package com.bradanix.xdsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThirdParty {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void startUp(Context ctx, String fuid) {
        events.add("startUp " + fuid);
    }

    public static void didSignIn(Context ctx) {
        events.add("didSignIn");
    }

    public static void paymentSuccess(Context ctx, String productId, float price, String orderId, String currency) {
        events.add("paymentSuccess " + productId + " " + price + " " + orderId + " " + currency);
    }
}
