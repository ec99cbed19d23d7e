/*
 * Captures the same List<LiveChannel> type as CurrentFavsTypeToken, for Gson.
 */
package com.pelvavex.live

import com.google.gson.reflect.TypeToken

class FavListTypeToken : TypeToken<List<LiveChannel>>()
