package unnamed

/** True when the string starts with [prefix]. */
fun String.hasPrefix(prefix: String): Boolean = startsWith(prefix)
