/*
 * Returns a device id, preferring the system ANDROID_ID and otherwise falling back to a random
 * UUID kept in SP.
 */
package com.bradanix.xdsdk;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.bradanix.xdsdk.utils.SP;

import java.util.UUID;

public class DeviceHelper {

    /** ANDROID_ID, or a UUID made once and kept when that is empty. */
    public static String getDeviceID(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls through. The fallback is saved, so every later call
        // returns the same id until the app's data is cleared.
        if (!TextUtils.isEmpty(id)) return id;
        id = SP.getString(ctx, Constants.DEVICE_UUID, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            SP.putString(ctx, Constants.DEVICE_UUID, id);
        }
        return id;
    }
}
