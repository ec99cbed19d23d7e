/*
 * Holds one live-stream category as parsed from JSON by Gson, with each JSON key mapped to its
 * same-named property.
 */
package com.pelvavex.live

/**
 * Every parameter has a default, so any field missing from the JSON keeps its empty string or
 * zero.
 */
data class LiveCategory(
    @com.google.gson.annotations.SerializedName("category_id")
    val category_id: String = "",

    @com.google.gson.annotations.SerializedName("category_name")
    val category_name: String = "",

    @com.google.gson.annotations.SerializedName("parent_id")
    val parent_id: Int = 0,

    @com.google.gson.annotations.SerializedName("orderIndex")
    val orderIndex: Int = 0,

    @com.google.gson.annotations.SerializedName("channelCount")
    val channelCount: Int = 0
)
