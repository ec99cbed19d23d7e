/*
 * Maps one playlist record from the JSON keys id, playlist_name, playlist_url and an optional
 * playlist_pin that may be null.
 */
package com.pelvavex.settings

import com.google.gson.annotations.SerializedName

data class PlaylistItem(
    @SerializedName("id") val id: String = "",
    @SerializedName("playlist_name") val playlist_name: String = "",
    @SerializedName("playlist_url") val playlist_url: String = "",
    @SerializedName("playlist_pin") val playlist_pin: String? = null
)
