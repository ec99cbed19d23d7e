package unnamed

/** Stable sort by a true/false key: the items for which [selector] is false come first. */
fun <T> MutableList<T>.sortWithCallback(selector: (T) -> Boolean) = sortBy(selector)
