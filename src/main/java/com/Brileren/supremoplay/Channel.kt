package com.Brileren.supremoplay

import com.google.gson.annotations.SerializedName

/**
 * Being a data class, equality and copy cover all four fields. The serialized names are the
 * panel's get_live_streams keys, so Gson reads that list straight into Channel.
 */
data class Channel(
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("name") val name: String,
    @SerializedName("stream_icon") val icon: String,
    @SerializedName("category_id") val categoryId: String
)
