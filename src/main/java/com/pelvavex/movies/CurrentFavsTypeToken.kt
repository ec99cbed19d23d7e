package com.pelvavex.movies

/**
 * TypeToken for GSON deserialization of current favourites list.
 */
class CurrentFavsTypeToken : com.google.gson.reflect.TypeToken<List<VodStreamModel>>()
