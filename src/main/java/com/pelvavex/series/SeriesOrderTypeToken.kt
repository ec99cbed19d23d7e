/*
 * Gives Gson the List<Int> type that runtime erasure would drop.
 */
package com.pelvavex.series

import com.google.gson.reflect.TypeToken

class SeriesOrderTypeToken : TypeToken<List<Int>>()
