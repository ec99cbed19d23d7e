package com.pelvavex.epg

import com.google.gson.annotations.SerializedName

/**
 * Defaults on every field give Gson a no-arg constructor, so missing keys keep them.
 */
data class EpgDay(
    @SerializedName("dayName") val dayName: String = "",
    @SerializedName("dayDate") val dayDate: String = "",
    @SerializedName("timestamp") val timestamp: Long = 0L,
    @SerializedName("isSelected") val isSelected: Boolean = false,
    @SerializedName("fullDate") val fullDate: String = ""
)
