/*
 * Gson wrapper for the items array, declared with an empty-list default.
 */
package com.Brileren.supremoplay

import com.google.gson.annotations.SerializedName

data class DnsResponse(
    @SerializedName("items") val items: List<DnsEntry> = emptyList()
)
