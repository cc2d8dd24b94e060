package com.Brileren.supremoplay

import kotlinx.coroutines.runBlocking
import retrofit2.Response

/**
 * Blocking forms of the suspend calls AuthRepository (Java) makes during login; they run on the
 * caller's thread (LoginActivity calls loginAuto on IO).
 */
object AuthBlocking {
    @JvmStatic
    fun activeDns(): List<DnsEntry> = runBlocking { DnsServiceNative.fetchActive() }

    @JvmStatic
    fun login(api: XtreamApi, fullUrl: String): Response<LoginResponse> = runBlocking { api.login(fullUrl) }
}
