package com.Brileren.supremoplay

import com.google.gson.JsonObject

/**
 * The series id comes from sdan; callers supply only server and credentials.
 */
suspend fun loadSeriesInfo(
    sdan: SeriesDetailActivityNew,
    server: String,
    username: String,
    password: String
): JsonObject? {

    return sdan.seriesApiService.fetchSeriesInfo(server, username, password, sdan.seriesId)

}
