/*
 * Holds the list reply: a status string and a playlists list that may be null.
 */
package com.pelvavex.settings

import com.google.gson.annotations.SerializedName

data class PlaylistsResponse(
    @SerializedName("status") val status: String = "",
    @SerializedName("playlists") val playlists: List<PlaylistItem>? = null
)
