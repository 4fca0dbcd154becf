/*
 * Reports free bytes usable by the app on the volume holding a path.
 */
package com.zenmerel.boan.sdk;

import android.os.StatFs;

public class StorageSpaceUtils {
    /**
     * Free bytes available to the app on the file system holding path.
     */
    public static long getAvailableSpace(String path) {
        return new StatFs(path).getAvailableBytes();
    }
}
