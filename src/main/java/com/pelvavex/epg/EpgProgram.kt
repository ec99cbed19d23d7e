/*
 * Holds one EPG programme entry, with the JSON keys mapped through Gson's SerializedName.
 */
package com.pelvavex.epg

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, and EpgProgramAdapter treats a timestamp of 0 as absent.
 */
data class EpgProgram(
    @SerializedName("title") val title: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName("startTimeFormatted") val startTimeFormatted: String = "",
    @SerializedName("endTimeFormatted") val endTimeFormatted: String = "",
    @SerializedName("startTimestamp") val startTimestamp: Long = 0L,
    @SerializedName("endTimestamp") val endTimestamp: Long = 0L
)
