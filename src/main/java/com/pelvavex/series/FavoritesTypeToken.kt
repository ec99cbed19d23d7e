/*
 * Gives Gson the full generic type MutableList<SeriesItem>, which erasure would otherwise lose.
 */
package com.pelvavex.series

import com.google.gson.reflect.TypeToken

class FavoritesTypeToken : TypeToken<MutableList<SeriesItem>>()
