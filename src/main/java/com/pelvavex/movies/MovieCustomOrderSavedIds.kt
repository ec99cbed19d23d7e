/*
 * Gson type token that captures List<Int> for deserializing JSON integer arrays.
 */
package com.pelvavex.movies

import com.google.gson.reflect.TypeToken

class MovieCustomOrderSavedIds : TypeToken<List<Int>>()
