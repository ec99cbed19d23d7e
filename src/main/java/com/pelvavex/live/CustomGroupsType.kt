/*
 * Subclassing Gson's TypeToken keeps the List<LiveCategory> element type for deserialization.
 */
package com.pelvavex.live

import com.google.gson.reflect.TypeToken

class CustomGroupsType : TypeToken<List<LiveCategory>>()
