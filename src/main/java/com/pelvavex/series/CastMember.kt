package com.pelvavex.series

/** One actor of the info dialog's cast row; profilePath is TMDB's image path, if any. */
data class CastMember(val name: String, val profilePath: String?)
