package com.pelvavex.movies

/**
 * TypeToken for GSON deserialization of the favourites list.
 */
class FavListTypeToken : com.google.gson.reflect.TypeToken<List<VodStreamModel>>()
