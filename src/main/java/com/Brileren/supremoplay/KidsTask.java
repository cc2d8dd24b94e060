/*
 * Runnable for KidsActivity. Type 0 runs the auto-play task and any other value runs
 * runPostedTask, both with the stored activity.
 */
package com.Brileren.supremoplay;

public final class KidsTask implements Runnable {

    public final int type;

    public final KidsActivity activity;

    public KidsTask(KidsActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                KidsActivity.runAutoPlayTask$lambda$25(this.activity);
                return;
            default:
                KidsActivity.runPostedTask(this.activity);
                return;
        }
    }
}
