package com.Brileren.supremoplay

private suspend fun HomeActivity.loadContinueResult(username: String): ContinueListResult {
    return cloudSyncService.fetchContinueList(username)
}
