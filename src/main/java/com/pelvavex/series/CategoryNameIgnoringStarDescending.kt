/*
 * Orders categories by name from Z to A. The operands are swapped, and star-plus-space markers and
 * case are ignored.
 */
package com.pelvavex.series

import java.util.Comparator

internal class CategoryNameIgnoringStarDescending : Comparator<SeriesCategory> {
    override fun compare(
        o1: SeriesCategory,
        o2: SeriesCategory,
    ): Int {
        val name1 = o2.category_name.replace("⭐ ", "").lowercase()
        val name2 = o1.category_name.replace("⭐ ", "").lowercase()
        return compareValues(name1, name2)
    }
}
