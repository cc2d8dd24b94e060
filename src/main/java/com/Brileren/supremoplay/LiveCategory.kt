/*
 * Gson model of a live category; both JSON fields are optional and default to null.
 */
package com.Brileren.supremoplay

import com.google.gson.annotations.SerializedName

data class LiveCategory(
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("category_name") val categoryName: String? = null
)
