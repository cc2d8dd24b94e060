/*
 * Runnable that triggers one of seven ChannelsActivity actions, passing only the activity. In
 * order, the actions hide the channel info OSD, scroll the EPG to now, update the now line, hide
 * hints, hide controls, or update the filtered channels. Types 0 to 5 pick those six; any other
 * value picks the onCategoryIndexSelected handler.
 */
package com.Brileren.supremoplay;

public final class ChannelsTask implements Runnable {

    public final int type;

    public final ChannelsActivity activity;

    public ChannelsTask(ChannelsActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // run reads only final fields, so the same instance dispatches to the same action every
        // time it runs.
        switch (this.type) {
            case 0:
                ChannelsActivity.hideChannelInfoOsdRunnable$lambda$44(this.activity);
                return;
            case 1:
                ChannelsActivity.scrollEpgToNowRunnable$lambda$98(this.activity);
                return;
            case 2:
                ChannelsActivity.updateNowLineRunnable$lambda$52(this.activity);
                return;
            case 3:
                ChannelsActivity.hideHintsRunnable$lambda$86(this.activity);
                return;
            case 4:
                ChannelsActivity.hideControlsRunnable$lambda$87(this.activity);
                return;
            case 5:
                ChannelsActivity.updateFilteredChannelsRunnable$lambda$42(this.activity);
                return;
            default:
                ChannelsActivity.onCategoryIndexSelected$lambda$54$lambda$53(this.activity);
                return;
        }
    }
}
