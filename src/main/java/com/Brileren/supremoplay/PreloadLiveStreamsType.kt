package com.Brileren.supremoplay

import com.google.gson.reflect.TypeToken

// Helper para TypeToken de Live Streams
internal class PreloadLiveStreamsType : TypeToken<List<LiveStream>>()
