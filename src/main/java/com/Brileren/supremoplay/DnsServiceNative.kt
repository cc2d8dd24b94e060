/*
 * Fetches active DNS entries through a Retrofit client with a Gson converter, built on the first
 * call to fetchActive. That call requests active=1 only. Any exception is logged and becomes an
 * empty list, so callers cannot tell a failed request from an empty answer.
 */
package com.Brileren.supremoplay

import android.util.Log

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object DnsServiceNative {

    private val api: DnsApi by lazy { createApi() }

    private fun createApi(): DnsApi {
        val baseUrl = "https://streaming.example/api/"
        require(baseUrl.isNotBlank()) { "DnsServiceNative.baseUrl is empty" }

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(DnsApi::class.java)
    }

    suspend fun fetchActive(): List<DnsEntry> {
        return try {
            api.fetchDns(active = 1).items
        } catch (e: Exception) {
            Log.e("DnsServiceNative", "Erro ao buscar DNS", e)
            emptyList()
        }
    }
}
