/*
 * Gives Gson the full generic type MutableList<String>, which erasure would otherwise lose.
 */
package com.pelvavex.series

import com.google.gson.reflect.TypeToken

class FavoriteCategoriesTypeToken : TypeToken<MutableList<String>>()
