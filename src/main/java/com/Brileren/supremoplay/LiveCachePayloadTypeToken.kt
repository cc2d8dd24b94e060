/*
 * Subclassing TypeToken hands Gson the ChannelsActivity.LiveCachePayload type for deserialization.
 */
package com.Brileren.supremoplay

import com.google.gson.reflect.TypeToken

class LiveCachePayloadTypeToken : TypeToken<ChannelsActivity.LiveCachePayload>()
