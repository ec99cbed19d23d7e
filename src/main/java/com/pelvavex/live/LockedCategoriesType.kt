package com.pelvavex.live

import com.google.gson.reflect.TypeToken

/**
 * Subclassing keeps the MutableList<String> element type visible to Gson at runtime.
 */
class LockedCategoriesType : TypeToken<MutableList<String>>()
