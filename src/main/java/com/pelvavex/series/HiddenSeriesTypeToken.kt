/*
 * Gives Gson the full generic type List<Int>, which erasure would otherwise lose.
 */
package com.pelvavex.series

import com.google.gson.reflect.TypeToken

class HiddenSeriesTypeToken : TypeToken<List<Int>>()
