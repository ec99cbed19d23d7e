/*
 * Wraps a JSON status with a list of BannerItem entries, which may be null.
 */
package com.pelvavex.settings

import com.google.gson.annotations.SerializedName

data class BannerResponse(
    @SerializedName("status")   val status: String = "",
    @SerializedName("banners")  val banners: List<BannerItem>? = null
)
