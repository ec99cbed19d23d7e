/*
 * Orders categories by name from Z to A, ignoring case; swapping the operands reverses the natural
 * order.
 */
package com.pelvavex.series

import java.util.Comparator

internal class CategoryNameDescending : Comparator<SeriesCategory> {
    override fun compare(
        o1: SeriesCategory,
        o2: SeriesCategory,
    ): Int {
        val name1 = o2.category_name.lowercase()
        val name2 = o1.category_name.lowercase()
        return compareValues(name1, name2)
    }
}
