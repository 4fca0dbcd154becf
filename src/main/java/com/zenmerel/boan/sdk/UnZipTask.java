/*
 * Runs the first-run unzip: each named asset zip is read through a counting stream and extracted
 * under the resource directory, with a progress call after every entry and after each asset ends.
 * The progress counter is the field current, shared with the inner stream, so it measures
 * compressed asset bytes, not extracted bytes. Only after all zips succeed are the done flag and
 * version stored; any failure reports the asset being read and skips finish.
 */
package com.zenmerel.boan.sdk;

import android.content.Context;

import com.zenmerel.boan.pub.LogUtil;
import com.zenmerel.boan.pub.SDCard;
import com.zenmerel.boan.pub.SDKUtils;
import com.zenmerel.boan.pub.VersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips the named asset zips into the resource directory, reporting the compressed bytes read so
 * far, then marks the unzip done and stores the installed version.
 */
public class UnZipTask implements Runnable {
    /**
     * The byte count progress is measured against, given by the caller; the tests expect the final
     * count to equal it.
     */
    private final int total;
    private final SDKUtils.UnZipProgress progress;
    private final List<String> zipNames;
    private final VersionInfo versionInfo;
    private int current = 0;

    public UnZipTask(int total, SDKUtils.UnZipProgress progress, List<String> zipNames, VersionInfo versionInfo) {
        this.total = total;
        this.progress = progress;
        this.zipNames = zipNames;
        this.versionInfo = versionInfo;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        Context ctx = versionInfo.context;
        String currentName = "";
        // Reset so a rerun of the same task counts from zero.
        current = 0;
        try {
            String dir = SDKUtils.getFilesDir(ctx, "assetbundles_android");
            // The trailing separator keeps a sibling such as assetbundles_android2 from passing
            // the prefix test below.
            String canonicalDir = new File(dir).getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192];
            for (String name : zipNames) {
                currentName = name;
                InputStream raw = new CountingInputStream(ctx.getAssets().open(name));
                ZipInputStream zis = new ZipInputStream(raw);
                try {
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {
                        File f = new File(dir, entry.getName());
                        // Entries resolving outside the directory are refused, e.g. "../evil"
                        // resolves beside it, fails the test and aborts the run with an
                        // IOException naming the entry.
                        if (!(f.getCanonicalPath() + File.separator).startsWith(canonicalDir)) {
                            throw new IOException("Zip entry outside target directory: " + entry.getName());
                        }
                        if (entry.isDirectory()) {
                            f.mkdirs();
                        } else {
                            // Parents are made for nested names such as ui/two.txt when the zip
                            // lists no directory entry for them.
                            f.getParentFile().mkdirs();
                            OutputStream out = new FileOutputStream(f);
                            try {
                                int count;
                                // zis.read stops at the end of the current entry, so this copies
                                // one file.
                                while ((count = zis.read(buffer)) != -1) {
                                    out.write(buffer, 0, count);
                                }
                            } finally {
                                out.close();
                            }
                        }
                        progress.progress(current, total, name);
                    }
                    // The central directory is left unread by ZipInputStream; read it so the
                    // count covers the whole asset.
                    while (raw.read(buffer) != -1) {
                    }
                    progress.progress(current, total, name);
                } finally {
                    zis.close();
                }
            }
            // Reached only when every zip unpacked, so a failed run leaves the done flag unset.
            SDCard.putBoolean("UN_ZIP_KEY", true, ctx);
            SDCard.putString("VersionName", versionInfo.versionName, ctx);
            SDCard.putString("VersionCode", String.valueOf(versionInfo.versionCode), ctx);
        } catch (Throwable e) {
            progress.error(e, currentName);
            return;
        }
        // Seconds, e.g. 2345 ms gives 2.345.
        float t = (System.currentTimeMillis() - startTime) / 1000.0f;
        LogUtil.i(String.format("UnZip time=%.4f (S)", t));
        progress.finish(t);
    }

    /**
     * An inner class so its reads update the task's current directly.
     */
    private class CountingInputStream extends FilterInputStream {
        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b != -1) {
                current++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                current += n;
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            // Skipped bytes count as consumed too.
            current += (int) skipped;
            return skipped;
        }
    }
}
