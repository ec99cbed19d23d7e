/*
 * Gson type token describing a mutable list of VodCategoryModel for deserialization.
 */
package com.pelvavex.movies

import com.google.gson.reflect.TypeToken

internal class CustomGroupsType : TypeToken<MutableList<VodCategoryModel>>()
