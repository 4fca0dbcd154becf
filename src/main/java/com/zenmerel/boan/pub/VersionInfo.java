/*
 * Reads the installed package's versionName and versionCode once, at construction, and keeps the
 * context it used; UnZipTask takes that context from here and stores both values after a
 * successful unzip.
 */
package com.zenmerel.boan.pub;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The installed versionName and versionCode ("" and 0 when the lookup fails).
 */
public class VersionInfo {
    public final Context context;
    public final String versionName;
    public final int versionCode;

    public VersionInfo(Context ctx) {
        context = ctx;
        String name = "";
        int code = 0;
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            name = info.versionName;
            code = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        versionName = name;
        versionCode = code;
    }
}
