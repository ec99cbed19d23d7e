/*
 * Orders categories Z to A with the same star stripping: name1 comes from the second argument, so
 * the comparison is reversed.
 */
package com.pelvavex.movies

internal class CategoryNameStrippedDescComparator : Comparator<VodCategoryModel> {
        override fun compare(o1: VodCategoryModel, o2: VodCategoryModel): Int {
            val name1 = o2.category_name?.replace("\u2B50 ", "")?.lowercase() ?: ""
            val name2 = o1.category_name?.replace("\u2B50 ", "")?.lowercase() ?: ""
            return name1.compareTo(name2)
        }
}
