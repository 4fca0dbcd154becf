/*
 * Lets Hotfix.apply report per-step progress, tagged by step type, and a single failure.
 */
package com.zenmerel.boan.pub.hotfix;

/**
 * Progress and errors of a patch being applied.
 */
public interface HotfixCallBack {
    enum Type {RESOURCE_UN_ZIP, MERGE_APK, DEL_RESOURCE, NETWORK_WIFI, NETWORK_4G}

    void progress(Type type, String name, int current, int total);

    void error(Throwable throwable);
}
