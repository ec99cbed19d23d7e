/*
 * Handles the back key on the live screen as a series of focus steps before leaving it. If search
 * text is present, back clears it, shows a copy of the cached category channels and moves focus to
 * the grid. From the grid or the search field, focus goes back to the selected category row, and
 * focusing is deferred when that row is not laid out. From the preview controls focus returns to
 * the grid, and anywhere else back passes on.
 */
package com.pelvavex.live

import kotlin.jvm.internal.Ref
import androidx.activity.OnBackPressedCallback

internal class LiveActivityBackCallback(
    private val activity: LiveActivity,
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.etSearch.text.isNotEmpty()) {
            activity.etSearch.text.clear()
            // ArrayList copies the cache, so later changes to the displayed list leave the cache
            // intact.
            val restoredList = ArrayList(activity.currentCategoryChannelsCache)
            activity.currentDisplayedChannels = restoredList
            activity.updateChannelGrid(activity.currentDisplayedChannels)
            activity.etSearch.clearFocus()
            activity.gridChannels.requestFocus()
        } else {
            val currentFocus = activity.currentFocus
            // The parent test also matches when a channel item that is a direct child of the grid
            // holds focus.
            if (currentFocus == activity.gridChannels || currentFocus?.parent == activity.gridChannels) {
                // The IntRef is shared with the posted runnable, which reads element only when it
                // runs.
                val targetIndex = Ref.IntRef()
                targetIndex.element = activity.categoryAdapter?.selectedPosition ?: 0
                // A missing adapter gives 0, and a negative selection such as -1 is clamped to 0.
                if (targetIndex.element < 0) targetIndex.element = 0
                activity.etSearch.clearFocus()
                val layoutManager = activity.listCategories.layoutManager
                val targetView = layoutManager?.findViewByPosition(targetIndex.element)
                if (targetView != null) {
                    targetView.requestFocus()
                } else {
                    activity.listCategories.scrollToPosition(targetIndex.element)
                    // A null view means the row is not laid out yet, so focusing waits for a later
                    // message on the list's queue, after the scroll request.
                    activity.listCategories.post(
                        LiveActivityBackCallback.RestoreCategoryFocusRunnable(
                            activity,
                            targetIndex
                        )
                    )
                }
            } else if (currentFocus == activity.etSearch) {
                val targetIndex = Ref.IntRef()
                targetIndex.element = activity.categoryAdapter?.selectedPosition ?: 0
                if (targetIndex.element < 0) targetIndex.element = 0
                activity.etSearch.clearFocus()
                val layoutManager = activity.listCategories.layoutManager
                val targetView = layoutManager?.findViewByPosition(targetIndex.element)
                if (targetView != null) {
                    targetView.requestFocus()
                } else {
                    activity.listCategories.scrollToPosition(targetIndex.element)
                    activity.listCategories.post(
                        LiveActivityBackCallback.RestoreCategoryFocusRunnable(
                            activity,
                            targetIndex
                        )
                    )
                }
            } else if (currentFocus == activity.previewContainer || currentFocus == activity.btnCatchUp || currentFocus == activity.btnAddToFav || currentFocus == activity.btnSearchPreview) {
                activity.gridChannels.requestFocus()
            } else {
                // Disabling first makes the re-dispatch skip this callback and reach the next
                // handler or the activity's default back handling.
                isEnabled = false
                activity.onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    // Focuses the category row once it has been laid out, else the list itself.
    internal class RestoreCategoryFocusRunnable(
        private val activity: LiveActivity,
        private val targetIndex: Ref.IntRef,
    ) : Runnable {
        override fun run() {
            val target =
                activity.listCategories.layoutManager?.findViewByPosition(targetIndex.element) ?: activity.listCategories
            target.requestFocus()
        }
    }
}
