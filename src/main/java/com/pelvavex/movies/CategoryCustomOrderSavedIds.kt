/*
 * Gson type token that captures List<String> for deserializing JSON string arrays.
 */
package com.pelvavex.movies

import com.google.gson.reflect.TypeToken

class CategoryCustomOrderSavedIds : TypeToken<List<String>>()
