/*
 * Orders categories A to Z by lowercased name after removing every star-and-space marker, so
 * starred names sort among plain ones; null names count as empty.
 */
package com.pelvavex.movies

internal class CategoryNameStrippedAscComparator : Comparator<VodCategoryModel> {

        override fun compare(o1: VodCategoryModel, o2: VodCategoryModel): Int {
            val name1 = o1.category_name?.replace("\u2B50 ", "")?.lowercase() ?: ""
            val name2 = o2.category_name?.replace("\u2B50 ", "")?.lowercase() ?: ""
            return name1.compareTo(name2)
        }
}
