/*
 * Sends focus changes to one of six handlers across ChannelsActivity, JogosDiaActivity,
 * MoviePlayerActivity and SearchActivity, using one untyped target instead of a typed field. The
 * target is cast to the class its mode expects on every focus change, so a mismatched pair fails
 * only when focus first moves. The constructor takes mode first, unlike most sibling listeners.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class ObjectFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final Object target;

    public ObjectFocusListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.mode) {
            case 0:
                // Modes 0, 2 and 3 cast the target to a view holder rather than an activity, so
                // for these modes the target must be the row's holder.
                ChannelsActivity.ChannelsAdapter.ChannelViewHolder.handleFocusChange((ChannelsActivity.ChannelsAdapter.ChannelViewHolder) this.target, view, hasFocus);
                return;
            case 1:
                JogosDiaActivity.styleDialogButtonFocus((JogosDiaActivity) this.target, view, hasFocus);
                return;
            case 2:
                JogosDiaActivity.ChannelAdapter.styleChannelItemFocus((JogosDiaActivity.ChannelAdapter.ViewHolder) this.target, view, hasFocus);
                return;
            case 3:
                JogosDiaActivity.JogosAdapter.styleJogoCardFocus((JogosDiaActivity.JogosAdapter.ViewHolder) this.target, view, hasFocus);
                return;
            case 4:
                MoviePlayerActivity.onPlayerButtonFocusChanged((MoviePlayerActivity) this.target, view, hasFocus);
                return;
            // Every mode from 5 upward, and any negative mode, reaches
            // SearchActivity.onResultsFocusChanged.
            default:
                SearchActivity.onResultsFocusChanged((SearchActivity) this.target, view, hasFocus);
                return;
        }
    }
}
