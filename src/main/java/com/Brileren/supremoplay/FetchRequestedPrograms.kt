/*
 * Same pass-through as fetchBatchPrograms: forwards server, credentials and streamId to
 * fetchShortEpg.
 */
package com.Brileren.supremoplay

suspend fun ChannelsActivity.fetchRequestedPrograms(server: String, user: String, pass: String, streamId: String): List<EpgProgram> =
    fetchShortEpg(server, user, pass, streamId)
