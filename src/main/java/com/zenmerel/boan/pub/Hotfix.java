/*
 * Applies one patch in up to three steps, in a fixed order: the resource list is read first so its
 * entries can filter the data merge, then the resource zip is unzipped, then the data zip is
 * merged. Any Throwable stops the remaining steps and goes to the callback's error, so apply never
 * throws.
 */
package com.zenmerel.boan.pub;

import android.app.Activity;
import android.text.TextUtils;

import com.zenmerel.boan.pub.hotfix.HotfixCallBack;
import com.zenmerel.boan.sdk.ApkMerger;
import com.zenmerel.boan.sdk.PatchInfo;
import com.zenmerel.boan.sdk.ResourceUnzipper;

import java.util.List;

/**
 * Applies a downloaded patch on the calling thread: the resource list, the resource zip and the
 * data zip, each only when its path is given.
 */
public class Hotfix {
    private static final Hotfix instance = new Hotfix();

    /**
     * Overwritten by every apply and left set afterwards.
     */
    public Activity ctx;
    public HotfixCallBack hotfixCallBack;

    private Hotfix() {
    }

    public static Hotfix getInstance() {
        return instance;
    }

    public void apply(Activity activity, String listPath, String resourcePath, String dataPath, boolean showProgress, HotfixCallBack callBack) {
        ctx = activity;
        hotfixCallBack = callBack;
        try {
            List<String> filter = null;
            if (!TextUtils.isEmpty(listPath)) {
                filter = ApkMerger.readResourceList(new PatchInfo(listPath, showProgress));
            }
            if (!TextUtils.isEmpty(resourcePath)) {
                new ResourceUnzipper(activity, new PatchInfo(resourcePath, showProgress)).unzip();
            }
            if (!TextUtils.isEmpty(dataPath)) {
                ApkMerger.mergeApk(new PatchInfo(dataPath, showProgress), activity, filter);
            }
        } catch (Throwable e) {
            callBack.error(e);
        }
    }
}
