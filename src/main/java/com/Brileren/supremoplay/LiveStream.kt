/*
 * Gson model of one live stream entry, mapping snake_case JSON keys to properties; every field is
 * nullable with a null default, so absent keys stay null.
 */
package com.Brileren.supremoplay

import com.google.gson.annotations.SerializedName

data class LiveStream(
    @SerializedName("num") val num: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("stream_id") val streamId: Int? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("epg_channel_id") val epgChannelId: String? = null,
    @SerializedName("stream_type") val streamType: String? = null
)
