package com.pelvavex.series

import com.google.gson.annotations.SerializedName

/**
 * A series as the grid, the favourites and the custom groups keep it (Gson JSON in the prefs).
 * Every parameter has a default, so JSON without a key keeps these values. For get_series the url
 * is the bare series id.
 */
data class SeriesItem(
    @SerializedName("position") val position: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("series_id") val series_id: Int = 0,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("category_id") val category_id: String = "",
    @SerializedName("rating") val rating: String = "N/A",
    @SerializedName("url") val url: String = "",
    @SerializedName("orderIndex") var orderIndex: Int = 0
)
