package com.pelvavex.live

import com.google.gson.reflect.TypeToken

/**
 * An Int element type makes Gson decode stored numbers as Int, not Double.
 */
class HiddenChannelsType : TypeToken<List<Int>>()
