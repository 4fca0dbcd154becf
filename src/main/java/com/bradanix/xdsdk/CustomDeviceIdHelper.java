/*
 * Sets the stored device id to a UUID made by the app when the custom_device_id setting is exactly
 * "true"; otherwise it changes nothing.
 */
package com.bradanix.xdsdk;

import android.content.Context;

import com.bradanix.xdsdk.utils.SP;

import java.util.UUID;

public class CustomDeviceIdHelper {

    /** With the setting custom_device_id "true": the device id is a UUID made once and kept. */
    public static void saveCustomDeviceId(Context ctx) {
        if (!"true".equals(XDHelper.getThirdParty(ctx, "custom_device_id"))) return;
        String id = SP.getString(ctx, Constants.CUSTOM_DEVICE_ID, "");
        // The UUID is kept under its own key, so later calls reuse it and DEVICEID stays the same
        // across runs.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            SP.putString(ctx, Constants.CUSTOM_DEVICE_ID, id);
        }
        SP.putString(ctx, Constants.DEVICEID, id);
    }
}
