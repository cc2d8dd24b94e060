/*
 * Only delegates to loadContinueList, with no dispatcher switch or error handling.
 */
package com.Brileren.supremoplay

internal suspend fun SeriesActivity.loadContinueDeferred() {
    loadContinueList()
}
