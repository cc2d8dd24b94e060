/*
 * Gets the weather location by delegating straight to resolveLocation.
 */
package com.Brileren.supremoplay

internal fun HomeActivity.fetchWeatherLocation(): HomeActivity.ResolvedLocation? {
    return resolveLocation()
}
