/*
 * Subclassing TypeToken keeps List<LiveStream> as a runtime type for Gson.
 */
package com.Brileren.supremoplay

import com.google.gson.reflect.TypeToken

class LiveStreamListTypeToken : TypeToken<List<LiveStream>>()
