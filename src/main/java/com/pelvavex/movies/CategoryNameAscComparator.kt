/*
 * Orders categories by name A to Z, ignoring case; a missing name sorts as empty text.
 */
package com.pelvavex.movies

internal class CategoryNameAscComparator : Comparator<VodCategoryModel> {
        override fun compare(o1: VodCategoryModel, o2: VodCategoryModel): Int {
            return (o1.category_name ?: "").lowercase().compareTo((o2.category_name ?: "").lowercase())
        }
}
