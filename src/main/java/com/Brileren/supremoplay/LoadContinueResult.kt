/*
 * Fetches the user's continue list straight from cloudSyncService.
 */
package com.Brileren.supremoplay

internal suspend fun HomeActivity.loadContinueResult(username: String): ContinueListResult? {
    return cloudSyncService.fetchContinueList(username)
}
