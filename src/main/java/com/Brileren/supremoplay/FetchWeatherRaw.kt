package com.Brileren.supremoplay

private fun HomeActivity.fetchWeatherRaw(weatherUrl: String): String {
    return httpGet(weatherUrl)
}
