/*
 * Captures the generic type List<LiveChannel> so Gson can deserialize channel lists.
 */
package com.pelvavex.live

import com.google.gson.reflect.TypeToken

class CurrentFavsTypeToken : TypeToken<List<LiveChannel>>()
