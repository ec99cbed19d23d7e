package com.pelvavex.movies

import com.google.gson.annotations.SerializedName

/**
 * A movie as the grid, the favourites and the custom groups keep it (Gson JSON in the prefs).
 * Every parameter has a default, so JSON without a key keeps these values. orderIndex is the
 * 1-based place shown on the tile.
 */
data class VodStreamModel(
    @SerializedName("stream_id") val stream_id: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("stream_icon") val stream_icon: String? = null,
    @SerializedName("stream_type") val stream_type: String = "",
    @SerializedName("category_id") val category_id: String = "",
    @SerializedName("url") val url: String = "",
    @SerializedName("num") val num: Int = 0,
    @SerializedName("rating") val rating: String? = null,
    @SerializedName("year") val year: String? = null,
    @SerializedName("orderIndex") var orderIndex: Int = 0
)
