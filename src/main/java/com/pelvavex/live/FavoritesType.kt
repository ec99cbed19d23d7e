/*
 * Subclassing Gson's TypeToken keeps the MutableList<LiveChannel> element type for
 * deserialization.
 */
package com.pelvavex.live

import com.google.gson.reflect.TypeToken

class FavoritesType : TypeToken<MutableList<LiveChannel>>()
