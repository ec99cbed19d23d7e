/*
 * Carries an episode's season, title and stream URL from same-named JSON keys.
 */
package com.pelvavex.settings

import com.google.gson.annotations.SerializedName

data class EpisodeItem(
    @SerializedName("season") val season: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("streamUrl") val streamUrl: String = "",
)
