/*
 * Returns fetchShortEpg's program list for one streamId, passing every argument through unchanged.
 */
package com.Brileren.supremoplay

suspend fun ChannelsActivity.fetchBatchPrograms(server: String, user: String, pass: String, streamId: String): List<EpgProgram> =
    fetchShortEpg(server, user, pass, streamId)
