package unnamed

/** Reads an Xtream exp_date: Unix seconds (0 meaning no expiry), or null when it is no number. */
object DateParser {
    fun parseTimestamp(value: String): Long? = value.trim().toLongOrNull()
}
