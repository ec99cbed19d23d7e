/*
 * Orders categories by name from A to Z, ignoring case and every star-plus-space marker, so
 * starred entries sort among the rest.
 */
package com.pelvavex.series

import java.util.Comparator

internal class CategoryNameIgnoringStarAscending : Comparator<SeriesCategory> {
    override fun compare(
        o1: SeriesCategory,
        o2: SeriesCategory,
    ): Int {
        val name1 = o1.category_name.replace("⭐ ", "").lowercase()
        val name2 = o2.category_name.replace("⭐ ", "").lowercase()
        return compareValues(name1, name2)
    }
}
