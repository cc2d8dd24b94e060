/*
 * Hands server, credentials and channels to EpgXmltvService and returns its nullable map
 * unchanged.
 */
package com.Brileren.supremoplay

suspend fun ChannelsActivity.downloadEpgData(
    server: String, user: String, pass: String,
    channels: List<LiveStream>
): Map<String, List<EpgProgram>>? = EpgXmltvService.downloadAndParse(server, user, pass, channels)
