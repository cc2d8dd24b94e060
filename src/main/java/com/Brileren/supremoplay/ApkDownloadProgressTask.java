/*
 * Carries one progress snapshot (a progress value plus downloaded and total counts) to a progress
 * bar and a status text when run. Type 0 sends it to the updateProgress of the home-screen update
 * download; any other value sends it to the store download's updateProgress.
 */
package com.Brileren.supremoplay;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ApkDownloadProgressTask implements Runnable {

    public final int type;

    public final ProgressBar progressBar;

    public final int progress;

    /**
     * This value and total reach the handler unchanged, so any ratio or text formatting is
     * computed there.
     */
    public final long downloaded;

    public final long total;

    public final TextView statusText;

    public ApkDownloadProgressTask(ProgressBar progressBar, int progress, long downloaded, long total,
                                   TextView statusText, int type) {
        this.type = type;
        this.progressBar = progressBar;
        this.progress = progress;
        this.downloaded = downloaded;
        this.total = total;
        this.statusText = statusText;
    }

    @Override
    public final void run() {
        // All five stored values are passed through as captured, so the task shows the state from
        // the moment it was built, even if it runs later.
        switch (this.type) {
            case 0:
                HomeActivity$downloadUpdate$2$apkFile$1.updateProgress(this.progressBar, this.progress,
                        this.downloaded, this.total, this.statusText);
                return;
            default:
                StoreActivity$downloadApp$2$apkFile$1.updateProgress(this.progressBar, this.progress,
                        this.downloaded, this.total, this.statusText);
                return;
        }
    }
}
