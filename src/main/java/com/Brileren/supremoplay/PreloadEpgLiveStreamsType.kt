/*
 * Captures List<LiveStream> for Gson when PreloadEpgRefresh parses cached live streams.
 */
package com.Brileren.supremoplay

import com.google.gson.reflect.TypeToken

internal class PreloadEpgLiveStreamsType : TypeToken<List<LiveStream>>()
