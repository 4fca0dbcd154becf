/*
 * Sends form posts through one shared OkHttp client and parses each reply as JSON.
 */
package com.bradanix.xdsdk;

import android.content.Context;

import com.bradanix.xdsdk.utils.LogUtil;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpHelper {
    /**
     * A single client for all calls, so its connection pool and threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded");

    /** Synchronous form post; the reply as JSON, an empty JSONObject on any failure. */
    public static JSONObject post(String url, String data, Context ctx) {
        try {
            Request request = new Request.Builder().url(url).post(RequestBody.create(data, FORM)).build();
            // Blocks the calling thread, so it must not run on the main thread; try-with-resources
            // closes the response.
            try (Response response = client.newCall(request).execute()) {
                return new JSONObject(response.body().string());
            }
        } catch (Exception e) {
            LogUtil.d_permission("SDK HttpHelper", url + " failed: " + e);
            // Network errors, error bodies and non-JSON replies all become {}, so callers cannot
            // tell them apart from an empty reply.
            return new JSONObject();
        }
    }
}
