package com.pelvavex.utils

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView

object FocusManager {

    // After a list is rebound, restore keyboard focus to the item at [position],
    // falling back to the list itself if the item view isn't found. The focus
    // call is posted to the UI thread queue so it runs after pending layout.
    // Does nothing if [position] is -1 or the list is null.
    fun forceFocusAfterRebind(recyclerView: RecyclerView?, position: Int) {
        if (recyclerView == null || position == RecyclerView.NO_POSITION) return
        recyclerView.post {
            // A missing layout manager or an item not yet laid out both lead to focusing the list
            // itself.
            val targetView = recyclerView.layoutManager?.findViewByPosition(position)
            if (targetView != null) {
                targetView.requestFocus()
            } else {
                recyclerView.requestFocus()
            }
        }
    }

    // Focus guard for the content grid after a category switch or search.
    // Re-asserts focus on the correct destination once the grid has been posted.
    //
    //   isFirstLoad         - when true, routes focus to the category list.
    //   wasCategoryFocused  - focus was on the category list before the switch.
    //   wasSearchFocused    - focus was in the search box before the switch.
    //   onFirstLoadConsumed - called when focus goes to the category list and
    //                         the grid has items.
    fun guardGridFocus(
        contentGrid: RecyclerView,
        categoryList: RecyclerView,
        selectedCategoryPos: Int,
        isFirstLoad: Boolean,
        searchBox: EditText?,
        wasCategoryFocused: Boolean,
        wasSearchFocused: Boolean,
        onFirstLoadConsumed: () -> Unit,
    ) {
        // The flags are captured now but acted on only when the posted block runs.
        contentGrid.post {
            when {
                // When both flags are set, the category list wins over the search box.
                isFirstLoad || wasCategoryFocused -> {
                    // Consume the first-load flag once the grid has data.
                    if (contentGrid.adapter?.itemCount ?: 0 > 0) {
                        onFirstLoadConsumed()
                    }
                    // The elvis fallback runs only when the item view is absent, not when
                    // requestFocus returns false.
                    categoryList.layoutManager?.findViewByPosition(selectedCategoryPos)?.requestFocus()
                        ?: categoryList.requestFocus()
                }
                // With a null search box, focus is left unchanged.
                wasSearchFocused && searchBox != null -> {
                    searchBox.requestFocus()
                }
                // Otherwise: leave focus as-is.
            }
        }
    }
}
