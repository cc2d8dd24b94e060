package com.Brileren.supremoplay

import com.google.gson.JsonObject

/**
 * The series id comes from the activity; callers supply only server and credentials.
 */
suspend fun loadSeriesInfo(
    activity: SeriesDetailActivityNew,
    server: String,
    username: String,
    password: String
): JsonObject? {

    return activity.seriesApiService.fetchSeriesInfo(server, username, password, activity.seriesId)

}
