/*
 * Sorts categories from A to Z by lower-cased name after removing every star-and-space sequence,
 * so "⭐ News" sorts beside "news"; a null or non-category element makes the cast throw.
 */
package com.pelvavex.live

/**
 * Orders categories by lower-cased name, ignoring the star prefix.
 */
internal class StarStrippedNameAscending<T> : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val category1 = o1 as LiveCategory
        val category2 = o2 as LiveCategory
        return compareValues(
            category1.category_name.replace(
                "\u2b50 ",
                ""
            ).lowercase(),
            category2.category_name.replace(
                "\u2b50 ",
                ""
            ).lowercase()
        )
    }
}
