/*
 * Returns a per-install id: the first call with nothing stored makes a 32-character hex string
 * from a random UUID and commits it, and later calls read it back.
 */
package com.zenmerel.boan.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.zenmerel.boan.pub.SDCard;

import java.util.UUID;

/**
 * The device number: a random UUID without dashes, made once and kept in SDCard as "DEVICE_NO".
 */
public class DeviceManager {
    private final Context ctx;

    public DeviceManager(Context ctx) {
        this.ctx = ctx;
    }

    public String getDeviceNo() {
        String deviceNo = SDCard.getString("DEVICE_NO", ctx);
        if (TextUtils.isEmpty(deviceNo)) {
            deviceNo = UUID.randomUUID().toString().replace("-", "");
            SDCard.putString("DEVICE_NO", deviceNo, ctx);
        }
        return deviceNo;
    }
}
