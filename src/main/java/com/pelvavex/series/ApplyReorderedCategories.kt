/*
 * Installs a reordered category list on the series screen and then, in a posted task, picks and
 * highlights one category. On first load it also fetches that category's series and moves focus to
 * its row.
 */
package com.pelvavex.series

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun applyReorderedCategories(
    scope: CoroutineScope,
    activity: SeriesActivity,
    reOrderedFilteredList: MutableList<SeriesCategory>,
) {
    // Bail out if the coroutine was cancelled or the activity is going away, so no view is touched
    // after teardown.
    if (!scope.isActive ||
        activity.isDestroyed ||
        activity.isFinishing
    ) {
        return
    }

    activity.categoriesList = reOrderedFilteredList
    activity.updateCategoryList(activity.categoriesList)

    // Posting defers the selection to a later pass of the view's message queue, after this
    // function has returned.
    activity.listCategories.post {
        // Prefer the current category, then the first regular category, then "all series", then the first entry.
        var targetPos = activity.categoriesList.indexOfFirst { it.category_id == activity.currentCategoryId }
        if (targetPos == -1) {
            targetPos = activity.categoriesList.indexOfFirst { it.category_id !in arrayOf("ALL_SERIES_ID", "FAV_SERIES_ID", "ADD_GROUP_ID") }
        }
        if (targetPos == -1) {
            targetPos = activity.categoriesList.indexOfFirst { it.category_id == "ALL_SERIES_ID" }
        }
        // Only an empty list leaves targetPos at -1, and then nothing is selected or fetched.
        if (targetPos == -1 && activity.categoriesList.isNotEmpty()) {
            targetPos = 0
        }

        if (targetPos != -1) {
            activity.currentCategoryId = activity.categoriesList[targetPos].category_id
            activity.categoryAdapter?.setSelectedPosition(targetPos)
            activity.categoryAdapter?.notifyDataSetChanged()

            if (activity.isFirstAppLoad) {
                activity.isViewingFavorites = false
                activity.fetchSeriesForCategoryAPI(activity.currentCategoryId)

                activity.listCategories.postDelayed({
                    val layoutManager = activity.listCategories.layoutManager
                    if (layoutManager != null) {
                        // findViewByPosition returns null when that row is not laid out, and focus
                        // is then skipped.
                        val targetView = layoutManager.findViewByPosition(targetPos)
                        targetView?.requestFocus()
                    }
                }, 50)
            }
        }
    }
}
