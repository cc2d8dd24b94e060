/*
 * Runnable that calls one of four ChannelsActivity handlers with the activity and an index fixed
 * at construction. Types 0 and 1 reach the two filtered-channel update handlers. Type 2 and any
 * other value reach the two category-index handlers.
 */
package com.Brileren.supremoplay;

public final class ChannelsIndexTask implements Runnable {

    public final int type;

    public final ChannelsActivity activity;

    /**
     * Captured once, so run uses the construction-time value no matter when it executes.
     */
    public final int index;

    public ChannelsIndexTask(ChannelsActivity activity, int index, int type) {
        this.type = type;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ChannelsActivity.updateFilteredChannelsRunnable$lambda$42$lambda$38$lambda$37(this.activity, this.index);
                return;
            case 1:
                ChannelsActivity.updateFilteredChannelsRunnable$lambda$42$lambda$38$lambda$37$lambda$36(this.activity, this.index);
                return;
            case 2:
                ChannelsActivity.onCategoryIndexSelected$lambda$54(this.activity, this.index);
                return;
            default:
                ChannelsActivity.onCategoryIndexSelected$lambda$54$lambda$53$lambda$52(this.activity, this.index);
                return;
        }
    }
}
