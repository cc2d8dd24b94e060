/*
 * Fetches the raw weather response text by delegating straight to httpGet.
 */
package com.Brileren.supremoplay

internal fun HomeActivity.fetchWeatherRaw(weatherUrl: String): String? {
    return httpGet(weatherUrl)
}
