/*
 * Carries a patch file path and its progress flag, unchanged, from Hotfix.apply to the list
 * reader, unzipper and merger.
 */
package com.zenmerel.boan.sdk;

/**
 * A downloaded patch file and whether its progress is reported.
 */
public final class PatchInfo {
    private final String filePath;
    private final boolean showProgress;

    public PatchInfo(String filePath, boolean showProgress) {
        this.filePath = filePath;
        this.showProgress = showProgress;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isShowProgress() {
        return showProgress;
    }
}
