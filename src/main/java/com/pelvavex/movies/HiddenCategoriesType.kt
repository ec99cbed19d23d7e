/*
 * Gson type token describing a read-only list of strings.
 */
package com.pelvavex.movies

import com.google.gson.reflect.TypeToken

internal class HiddenCategoriesType : TypeToken<List<String>>()
