/*
 * Gives Gson the full generic type MutableList<SeriesCategory>, which erasure would otherwise
 * lose.
 */
package com.pelvavex.series

import com.google.gson.reflect.TypeToken

class CustomGroupsTypeToken : TypeToken<MutableList<SeriesCategory>>()
