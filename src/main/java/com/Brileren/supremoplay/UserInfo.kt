/*
 * Gson maps auth, status and is_trial here; auth and is_trial accept any JSON type.
 */
package com.Brileren.supremoplay

import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("auth")
    val auth: Any? = null,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("is_trial")
    val isTrial: Any? = null
)
