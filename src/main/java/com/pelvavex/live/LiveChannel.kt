/*
 * Holds one live channel as parsed from JSON by Gson, carrying a category_id string of the same
 * form as the one on LiveCategory.
 */
package com.pelvavex.live

/**
 * Only name, stream_icon and orderIndex are var, so only they can change after parsing; missing
 * keys fall back to their defaults, and stream_icon and epg_channel_id may stay null.
 */
data class LiveChannel(
    @com.google.gson.annotations.SerializedName("num")
    val num: Int = 0,

    @com.google.gson.annotations.SerializedName("name")
    var name: String = "",

    @com.google.gson.annotations.SerializedName("stream_type")
    val stream_type: String = "",

    @com.google.gson.annotations.SerializedName("stream_id")
    val stream_id: Int = 0,

    @com.google.gson.annotations.SerializedName("stream_icon")
    var stream_icon: String? = null,

    @com.google.gson.annotations.SerializedName("category_id")
    val category_id: String = "",

    @com.google.gson.annotations.SerializedName("epg_channel_id")
    val epg_channel_id: String? = null,

    @com.google.gson.annotations.SerializedName("url")
    val url: String = "",

    @com.google.gson.annotations.SerializedName("orderIndex")
    var orderIndex: Int = 0
)
