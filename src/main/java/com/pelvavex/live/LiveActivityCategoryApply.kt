/*
 * Stores a finished category list on the activity and then chooses the selected category. All of
 * this is skipped once the coroutine is cancelled or the activity is finishing or destroyed.
 */
package com.pelvavex.live

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun CoroutineScope.applyFinalizedCategories(
    activity: LiveActivity,
    finalizedList: MutableList<LiveCategory>,
) {
    if (isActive && !activity.isDestroyed && !activity.isFinishing) {
        activity.categoriesList = finalizedList
        activity.updateCategoryList(finalizedList)

        // Selection is posted to the category list, so it runs after the list update above.
        activity.listCategories.post {
            var targetIndex = finalizedList.indexOfFirst {
                it.category_id == activity.currentCategoryId
            }

            // Fall back to the first regular category, then the all-channels entry, then the first entry.
            if (targetIndex == -1) {
                // For [ALL_LIVE_ID, FAV_LIVE_ID, Sports] with an unknown current id, this gives
                // index 2.
                targetIndex = finalizedList.indexOfFirst {
                    it.category_id !in listOf(
                        "ALL_LIVE_ID", "FAV_LIVE_ID", "ADD_GROUP_ID"
                    )
                }
            }

            if (targetIndex == -1) {
                targetIndex = finalizedList.indexOfFirst { it.category_id == "ALL_LIVE_ID" }
            }

            if (targetIndex == -1 && finalizedList.isNotEmpty()) {
                targetIndex = 0
            }

            // The index is still -1 only for an empty list, and then no selection changes.
            if (targetIndex != -1) {
                activity.currentCategoryId = finalizedList[targetIndex].category_id

                activity.categoryAdapter?.apply {
                    selectedPosition = targetIndex
                    notifyItemChanged(targetIndex)
                }

                // Only the first load fetches the channels of the chosen category, with favourites
                // mode switched off.
                if (activity.isFirstAppLoad) {
                    activity.isViewingFavorites = false
                    activity.fetchChannelsForCategoryAPI(activity.currentCategoryId, true)
                }
            }
        }
    }
}
