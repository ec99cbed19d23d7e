package com.pelvavex.series

import com.google.gson.annotations.SerializedName

/**
 * A series category, a fixed row (ALL_SERIES_ID, FAV_SERIES_ID, ADD_GROUP_ID) or a custom group
 * (CUSTOM_<millis>). Every parameter has a default for Gson.
 */
data class SeriesCategory(
    @SerializedName("category_id") val category_id: String = "",
    @SerializedName("category_name") val category_name: String = "",
    @SerializedName("parent_id") val parent_id: Int = 0,
    @SerializedName("orderIndex") val orderIndex: Int = 0,
    @SerializedName("seriesCount") val seriesCount: Int = 0
)
