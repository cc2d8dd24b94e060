/*
 * Declares Retrofit GET calls that each take a complete URL through @Url; Response wrappers let
 * callers check the HTTP status, and the short EPG stays raw JSON.
 */
package com.Brileren.supremoplay

import com.google.gson.JsonElement
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

interface XtreamApi {

    @GET
    suspend fun login(@Url fullUrl: String): Response<LoginResponse>

    @GET
    suspend fun getLiveCategories(@Url fullUrl: String): Response<List<LiveCategory>>

    @GET
    suspend fun getLiveStreams(@Url fullUrl: String): Response<List<LiveStream>>

    @GET
    suspend fun getShortEpg(@Url fullUrl: String): Response<JsonElement>

}
