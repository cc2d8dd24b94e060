package com.Brileren.supremoplay

import com.google.gson.annotations.SerializedName

/**
 * Reply of player_api.php with only username and password (XtreamApi.login). A refused account
 * gives auth 0 in user_info.
 */
data class LoginResponse(
    @SerializedName("user_info")
    val userInfo: UserInfo? = null
)
