/*
 * Gson type token describing a mutable list of strings for deserialization.
 */
package com.pelvavex.movies

import com.google.gson.reflect.TypeToken

internal class FavoriteCategoriesType : TypeToken<MutableList<String>>()
