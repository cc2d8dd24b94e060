package com.Brileren.supremoplay

import com.google.gson.JsonElement

/**
 * This returns null for missing values, JSON null or unreadable values instead of throwing; "12"
 * gives 12, "abc" gives null.
 */
internal fun JsonElement?.safeInt(): Int? {
    return try {
        if (this != null && !this.isJsonNull) this.asInt else null
    } catch (e: Exception) {
        null
    }
}

internal fun JsonElement?.safeString(): String? {
    return try {
        if (this != null && !this.isJsonNull) this.asString else null
    } catch (e: Exception) {
        null
    }
}
