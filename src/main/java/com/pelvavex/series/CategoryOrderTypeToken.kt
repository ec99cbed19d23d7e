/*
 * Lets Gson deserialize List<String>, whose element type erasure otherwise hides.
 */
package com.pelvavex.series

import com.google.gson.reflect.TypeToken

class CategoryOrderTypeToken : TypeToken<List<String>>()
