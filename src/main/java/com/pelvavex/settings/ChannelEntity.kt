/*
 * Channel record with defaults for every field, so it can be built without arguments.
 */
package com.pelvavex.settings

data class ChannelEntity(
    val name: String = "",
    val url: String = "",
    val logo: String = "",
    val category: String = "",
    val type: String = "",
    val isHidden: Int = 0,
    val customName: String? = null,
    val sortOrder: Int = 0
)
