/*
 * Subclassing TypeToken keeps List<LiveCategory> as a runtime type for Gson.
 */
package com.Brileren.supremoplay

import com.google.gson.reflect.TypeToken

class LiveCategoryListTypeToken : TypeToken<List<LiveCategory>>()
