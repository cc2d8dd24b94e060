/*
 * Fetches series info for a continue item by passing the credentials and its id to
 * seriesApiService.
 */
package com.Brileren.supremoplay

import com.google.gson.JsonObject

internal fun openContinueSeriesInfo(
    seriesApiService: SeriesApiService,
    server: String,
    username: String,
    password: String,
    item: ContinueItem
): JsonObject? {
    return seriesApiService.fetchSeriesInfo(server, username, password, item.id)
}
