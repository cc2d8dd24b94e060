package com.Brileren.supremoplay

private fun HomeActivity.fetchWeatherLocation(): HomeActivity.ResolvedLocation {
    return resolveLocation()
}
