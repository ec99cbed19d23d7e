/*
 * Subclassing Gson's TypeToken keeps the List<String> element type for deserialization.
 */
package com.pelvavex.live

import com.google.gson.reflect.TypeToken

class CategoryCustomOrderType : TypeToken<List<String>>()
