/*
 * Sorts categories from Z to A by swapping the lower-cased names; a null or non-category element
 * makes the cast throw.
 */
package com.pelvavex.live

/**
 * Orders categories by lower-cased name in reverse.
 */
internal class NameDescending<T> : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val category1 = o1 as LiveCategory
        val category2 = o2 as LiveCategory
        return compareValues(
            category2.category_name.lowercase(),
            category1.category_name.lowercase()
        )
    }
}
