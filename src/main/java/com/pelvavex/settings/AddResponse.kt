/*
 * Maps a JSON reply's status, message and optional error_code through Gson field names.
 */
package com.pelvavex.settings

import com.google.gson.annotations.SerializedName

data class AddResponse(
    @SerializedName("status")    val status: String = "",
    @SerializedName("message")   val message: String = "",
    @SerializedName("error_code") val error_code: String? = null
)
