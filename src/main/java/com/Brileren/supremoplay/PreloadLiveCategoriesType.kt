package com.Brileren.supremoplay

import com.google.gson.reflect.TypeToken

// Helper para TypeToken de Live Categories
internal class PreloadLiveCategoriesType : TypeToken<List<LiveCategory>>()
