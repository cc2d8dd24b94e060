/*
 * Redraws the channel list, rebuilds the timeline rows after EPG loading, then logs the loaded
 * count.
 */
package com.Brileren.supremoplay

import android.util.Log

fun ChannelsActivity.onBatchEpgLoaded(loaded: Int) {
    channelsAdapter.notifyDataSetChanged()
    timelineGridAdapter.submitRows(buildTimelineRows())
    Log.d("ChannelsActivity", "Batch EPG concluído: $loaded canais carregados")
}
