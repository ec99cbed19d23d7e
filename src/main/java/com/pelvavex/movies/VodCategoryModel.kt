package com.pelvavex.movies

import com.google.gson.annotations.SerializedName

/**
 * A movie category, a fixed row (ALL_MOVIES_ID, FAV_MOVIES_ID, ADD_GROUP_ID) or a custom group
 * (CUSTOM_<millis>). Every parameter has a default for Gson.
 */
data class VodCategoryModel(
    @SerializedName("category_id") val category_id: String = "",
    @SerializedName("category_name") val category_name: String? = null,
    @SerializedName("parent_id") val parent_id: Int = 0,
    @SerializedName("movieCount") val movieCount: Int = 0
)
