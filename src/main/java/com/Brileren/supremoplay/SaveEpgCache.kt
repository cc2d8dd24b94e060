/*
 * Forwards the EPG map with the activity's epgCache and epgCacheTs to EpgXmltvService.saveToCache.
 */
package com.Brileren.supremoplay

fun ChannelsActivity.saveEpgCache(epgData: Map<String, List<EpgProgram>>) {
    EpgXmltvService.saveToCache(this, epgData, epgCache, epgCacheTs)
}
