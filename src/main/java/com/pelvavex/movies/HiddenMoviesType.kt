/*
 * Gson type token describing a read-only list of integers.
 */
package com.pelvavex.movies

import com.google.gson.reflect.TypeToken

internal class HiddenMoviesType : TypeToken<List<Int>>()
