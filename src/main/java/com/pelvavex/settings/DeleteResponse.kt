/*
 * Carries a status and message read by Gson from same-named JSON keys.
 */
package com.pelvavex.settings

import com.google.gson.annotations.SerializedName

data class DeleteResponse(
    @SerializedName("status") val status: String = "",
    @SerializedName("message") val message: String = "",
)
