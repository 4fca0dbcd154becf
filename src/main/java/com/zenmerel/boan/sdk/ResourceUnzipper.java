/*
 * Unpacks every file of the patch zip at config's path into the assetbundles_android files
 * directory, creating parent folders and overwriting existing files. Entries are streamed one at a
 * time through the instance buffer, with optional progress reports and a logged duration. Nothing
 * is thrown to the caller: any failure, including an entry that would land outside the target
 * directory, goes to the Hotfix error callback and stops extraction.
 */
package com.zenmerel.boan.sdk;

import android.app.Activity;
import android.os.Build;

import com.zenmerel.boan.pub.Hotfix;
import com.zenmerel.boan.pub.LogUtil;
import com.zenmerel.boan.pub.SDKUtils;
import com.zenmerel.boan.pub.hotfix.HotfixCallBack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 资源解压
 */
public final class ResourceUnzipper {
    private Activity activity;
    PatchInfo config;

    public ResourceUnzipper(Activity activity, PatchInfo config) {
        this.activity = activity;
        this.config = config;
    }

    public void unzip() {
        long startTime = System.currentTimeMillis();
        ZipFile zipFile = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            // On API 24 and later, entry names are decoded as GBK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                zipFile = new ZipFile(config.getFilePath(), Charset.forName("GBK"));
            else
                zipFile = new ZipFile(config.getFilePath());
            String dir = SDKUtils.getFilesDir(activity, "assetbundles_android") + File.separator;
            // The trailing separator makes the prefix check below match only paths inside this
            // folder, not a sibling whose name merely starts the same way.
            String canonicalDir = new File(dir).getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            int maxSize = zipFile.size();
            int index = 0;
            ZipEntry entry = null;
            String path = "";
            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                // Directories still advance index, so it can reach maxSize.
                index++;
                if (entry.isDirectory()) continue;

                File f = new File(dir + entry.getName());
                // An entry name such as ../x resolves outside dir and aborts the whole unzip.
                if (!f.getCanonicalPath().startsWith(canonicalDir)) {
                    throw new IOException("Zip entry outside target directory: " + entry.getName());
                }
                bis = new BufferedInputStream(zipFile.getInputStream(entry));
                if (!f.exists()) {
                    f.getParentFile().mkdirs();
                }
                path = entry.getName();
                if (config.isShowProgress()) {
                    Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.RESOURCE_UN_ZIP, path, index, maxSize);
                }

                bos = new BufferedOutputStream(new FileOutputStream(f));
                int count = -1;
                while ((count = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, count);
                }
                bis.close();
                bos.close();
            }
            zipFile.close();

            if (config.isShowProgress()) {
                Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.RESOURCE_UN_ZIP, path, maxSize, maxSize);
            }

            float t = (System.currentTimeMillis() - startTime) / 1000.0f;
            LogUtil.i(String.format("UnPatchZip 耗时=%.4f (S)", t));
        } catch (Throwable e) {
            Hotfix.getInstance().hotfixCallBack.error(e);
        } finally {
            // Closes again whatever the loop already closed; close errors are ignored.
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * An 8 KB copy buffer reused for every entry.
     */
    byte[] buffer = new byte[8192];
}
