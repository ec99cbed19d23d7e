/*
 * Gives Gson the generic MutableList<String> type, which erasure would otherwise lose.
 */
package com.pelvavex.settings

import com.google.gson.reflect.TypeToken

class HiddenListTypeToken : TypeToken<MutableList<String>>()
