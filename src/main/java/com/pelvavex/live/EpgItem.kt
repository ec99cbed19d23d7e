package com.pelvavex.live

/** One programme of a channel's short guide: title, description, and start / end as "HH:mm". */
data class EpgItem(val title: String, val description: String, val start: String, val end: String)
