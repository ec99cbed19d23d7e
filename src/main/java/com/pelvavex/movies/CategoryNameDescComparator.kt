/*
 * Orders categories by name Z to A, ignoring case, by comparing the second name against the first.
 */
package com.pelvavex.movies

internal class CategoryNameDescComparator : Comparator<VodCategoryModel> {
        override fun compare(o1: VodCategoryModel, o2: VodCategoryModel): Int {
            return (o2.category_name ?: "").lowercase().compareTo((o1.category_name ?: "").lowercase())
        }
}
