package com.pelvavex.live

/**
 * Orders categories by lower-cased name in reverse, ignoring the star prefix.
 */
internal class StarStrippedNameDescending<T> : Comparator<Any?> {
    /**
     * Arguments are swapped to reverse the order. Every star-plus-space is removed, so starred
     * names sort among the rest.
     */
    override fun compare(o1: Any?, o2: Any?): Int {
        val category1 = o1 as LiveCategory
        val category2 = o2 as LiveCategory
        return compareValues(
            category2.category_name.replace(
                "\u2b50 ",
                ""
            ).lowercase(),
            category1.category_name.replace(
                "\u2b50 ",
                ""
            ).lowercase()
        )
    }
}
