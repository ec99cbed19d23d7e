/*
 * Orders categories by name from A to Z, ignoring letter case by lowercasing both names first.
 */
package com.pelvavex.series

import java.util.Comparator

internal class CategoryNameAscending : Comparator<SeriesCategory> {
    override fun compare(
        o1: SeriesCategory,
        o2: SeriesCategory,
    ): Int {
        val name1 = o1.category_name.lowercase()
        val name2 = o2.category_name.lowercase()
        return compareValues(name1, name2)
    }
}
