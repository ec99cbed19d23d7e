/*
 * Describes one banner from JSON: image_url defaults to empty, and action_url may be null.
 */
package com.pelvavex.settings

import com.google.gson.annotations.SerializedName

data class BannerItem(
    @SerializedName("image_url")   val image_url: String = "",
    @SerializedName("action_url")  val action_url: String? = null
)
