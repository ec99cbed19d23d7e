/*
 * Gives Gson the full generic type List<String>, which erasure would otherwise lose.
 */
package com.pelvavex.series

import com.google.gson.reflect.TypeToken

class HiddenCategoriesTypeToken : TypeToken<List<String>>()
