/*
 * Maps a JSON entry keyed name, url, logo, rating and year, with rating and year kept as strings
 * defaulting to "0.0" and "N/A".
 */
package com.pelvavex.settings

import com.google.gson.annotations.SerializedName

data class PlaylistItemTemp(
    @SerializedName("name") val name: String = "",
    @SerializedName("url") val url: String = "",
    @SerializedName("logo") val logo: String = "",
    @SerializedName("rating") val rating: String = "0.0",
    @SerializedName("year") val year: String = "N/A"
)
