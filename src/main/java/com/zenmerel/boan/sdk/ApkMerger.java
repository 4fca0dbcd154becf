/*
 * Builds a merged archive of game assets from the current base archive and a patch zip, and
 * deletes bundle files named in a resource list. mergeApk writes every patch file under
 * assets/bin/Data/, then copies the base archive's remaining asset entries. It alternates its
 * output between a.zip and b.zip in the files directory and records the result under BASE_CODE_DIR
 * for the next merge. readResourceList deletes listed bundle files and returns the assets/bin/Data
 * names that mergeApk's filterList drops. Both report progress through the Hotfix callback when
 * config asks for it.
 */
package com.zenmerel.boan.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zenmerel.boan.pub.Hotfix;
import com.zenmerel.boan.pub.LogUtil;
import com.zenmerel.boan.pub.SDCard;
import com.zenmerel.boan.pub.SDKUtils;
import com.zenmerel.boan.pub.hotfix.HotfixCallBack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ApkMerger {
    private static final int BUFFER_SIZE = 2048;
    private final static byte[] buffer = new byte[BUFFER_SIZE];

    /**
     * IOException is rethrown unchecked through sneakyThrow; the new path is saved only on
     * success, so the next call reads it.
     */
    public static void mergeApk(PatchInfo config, Context ctx, List<String> filterList) {
        LogUtil.i("mergeApk start");
        String baseApk = SDCard.getString("BASE_CODE_DIR", ctx);
        String oldPath = "";
        String newPath = "";

        // With no saved base, the installed package is read and a.zip is written; afterwards each
        // merge reads the last output and writes the other name, so input and output never
        // coincide. If the saved value names neither file, both paths stay empty.
        if (TextUtils.isEmpty(baseApk)) {//第一次合并
            oldPath = ctx.getPackageCodePath();
            newPath = ctx.getFilesDir().getPath() + File.separator + "a.zip";
        } else if (baseApk.contains("b.zip")) {
            oldPath = ctx.getFilesDir().getPath() + File.separator + "b.zip";
            newPath = ctx.getFilesDir().getPath() + File.separator + "a.zip";
        } else if (baseApk.contains("a.zip")) {
            oldPath = ctx.getFilesDir().getPath() + File.separator + "a.zip";
            newPath = ctx.getFilesDir().getPath() + File.separator + "b.zip";
        }

        LogUtil.d(String.format("oldPath=%s", oldPath));
        LogUtil.d(String.format("newPath=%s", newPath));

        ZipFile oldZipFile = null;
        ZipFile patchZipFile = null;
        ZipOutputStream out = null;

        try {
            // On API 24 and later, base entry names are decoded as GBK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !TextUtils.isEmpty(oldPath))
                oldZipFile = new ZipFile(oldPath, Charset.forName("GBK"));
            else
                oldZipFile = new ZipFile(oldPath);
            patchZipFile = new ZipFile(config.getFilePath());

            int index = 0;
            // The progress total counts entries of both archives, directories included: 3 patch
            // entries and 10 base entries give indices 1 to 13 out of 13.
            int maxZipFileSize = oldZipFile.size() + patchZipFile.size();
            String path = "";
            out = new ZipOutputStream(new FileOutputStream(newPath));
            // Holds the names written from the patch, so a base entry never repeats one;
            // ZipOutputStream rejects duplicate names.
            List<String> entryList = new ArrayList<String>();
            Enumeration<? extends ZipEntry> entries = patchZipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                index++;
                if (!entry.isDirectory()) {
                    // Patch entries are relative to the data folder, e.g. x/y.bytes becomes
                    // assets/bin/Data/x/y.bytes.
                    String entryName = "assets/bin/Data/" + entry.getName();
                    out.putNextEntry(new ZipEntry(entryName));
                    copyStream(patchZipFile.getInputStream(entry), out);
                    out.closeEntry();
                    entryList.add(entryName);
                }
                if (config.isShowProgress()) {
                    Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.MERGE_APK, entry.getName(), index, maxZipFileSize);
                }
            }

            // Index keeps rising from the patch pass, and progress is reported before the filters,
            // so skipped entries still advance it.
            entries = oldZipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                path = entry.getName();
                index++;

                if (config.isShowProgress()) {
                    Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.MERGE_APK, path, index, maxZipFileSize);
                }

                // Only files under assets are kept, minus assetbundles_android content,
                // directories, filterList names and names the patch supplied; non-asset entries of
                // the base never reach the output.
                if (!path.startsWith("assets")) continue;
                if (path.contains("assetbundles_android")) continue;
                if (entry.isDirectory()) continue;
                if (filterList != null && filterList.contains(path)) {
                    continue;
                }
                if (entryList.contains(path))
                    continue;
                out.putNextEntry(new ZipEntry(path));
                copyStream(oldZipFile.getInputStream(entry), out);
                out.closeEntry();
            }

            patchZipFile.close();
            oldZipFile.close();
            out.close();

            if (config.isShowProgress()) {
                Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.MERGE_APK, path, maxZipFileSize, maxZipFileSize);
            }

            // Reached only when every copy succeeded, so a failed merge leaves the previous base
            // in effect.
            SDCard.putString("BASE_CODE_DIR", newPath, ctx);
            LogUtil.i("mergeApk finish");
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            // Also runs after the success path has already closed these; close errors are only
            // printed.
            try {
                if (oldZipFile != null) {
                    oldZipFile.close();
                }
                if (out != null) {
                    out.close();
                }
                if (patchZipFile != null) {
                    patchZipFile.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Uses the shared static buffer and always closes in; a null in writes nothing, leaving the
     * entry empty, and out stays open for the caller.
     */
    private static void copyStream(InputStream in, OutputStream out) {
        int len = 0;
        try {
            try {
                if (in == null) {
                    return;
                } else {
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a UTF-8 list whose first line is a count and whose other lines are names relative to
     * the assetbundles_android directory; a missing file yields an empty list and deletes nothing.
     */
    public static List<String> readResourceList(PatchInfo config) {
        List<String> filterList = new ArrayList<String>();
        String dir = SDKUtils.getFilesDir(Hotfix.getInstance().ctx, "assetbundles_android") + File.separator;
        BufferedReader br = null;
        try {
            File dataFile = new File(config.getFilePath());
            if (!dataFile.exists()) {
                return filterList;
            }
            br = new BufferedReader(new InputStreamReader(new FileInputStream(config.getFilePath()), "UTF-8"));
            int count = 0;
            int maxSize = 0;
            String line = null;
            String fileName = "";
            while ((line = br.readLine()) != null) {
                if (count == 0) {
                    // The total is the count plus one for the header line: 5 gives 6, and count
                    // runs 2 to 6 over the names.
                    maxSize = Integer.parseInt(line.trim()) + 1;
                    count++;
                    continue;
                }
                count++;
                fileName = line.trim();
                // These names are returned rather than deleted, and get no progress report.
                if (fileName.contains("assets/bin/Data")) {
                    filterList.add(fileName);
                    continue;
                }

                if (config.isShowProgress()) {
                    Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.DEL_RESOURCE, fileName, count, maxSize);
                }

                SDKUtils.delFile(dir + fileName);
            }
            br.close();
            if (config.isShowProgress()) {
                Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.DEL_RESOURCE, fileName, maxSize, maxSize);
            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric first line, goes to the error callback, and the
            // names gathered so far are returned.
            Hotfix.getInstance().hotfixCallBack.error(e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return filterList;
    }

    // Rethrows a checked exception without wrapping or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
