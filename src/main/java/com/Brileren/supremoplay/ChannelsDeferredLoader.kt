package com.Brileren.supremoplay

// Loads the adult channels for the deferred channel load started in loadData.

internal suspend fun XxxActivity.loadChannelsDeferred(): List<XxxActivity.LiveChannel> = loadAdultChannels()
