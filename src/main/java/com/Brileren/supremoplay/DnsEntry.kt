/*
 * Gson model for one DNS entry, with computed properties that turn the raw active flag and
 * priority into typed values.
 */
package com.Brileren.supremoplay

import com.google.gson.annotations.SerializedName

data class DnsEntry(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("domain") val domain: String = "",
    @SerializedName("active") val activeInt: Int = 0,
    @SerializedName("priority") val priorityRaw: Any? = null,
    @SerializedName("created_at") val createdAt: String? = null
) {
    /**
     * Only exactly 1 counts as active.
     */
    val active: Boolean get() = activeInt == 1
    /**
     * A number such as 5.0 gives 5 and a string "7" gives 7; null or non-numeric falls back to
     * 100.
     */
    val priority: Int get() = (priorityRaw as? Number)?.toInt() ?: (priorityRaw as? String)?.toIntOrNull() ?: 100
}
