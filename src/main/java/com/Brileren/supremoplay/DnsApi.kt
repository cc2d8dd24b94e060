/*
 * Declares the Retrofit GET on dns.php, optionally filtered by active.
 */
package com.Brileren.supremoplay

import retrofit2.http.GET
import retrofit2.http.Query

interface DnsApi {
    @GET("dns.php")
    suspend fun fetchDns(
        @Query("active") active: Int? = null
    ): DnsResponse
}
