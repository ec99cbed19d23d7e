package com.pelvavex.movies

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun MoviesActivity.applyInitialCategory(finalizedList: List<VodCategoryModel>, mActivity: MoviesActivity) {
        // Step 1: try to locate the current category.
        var targetIndex = finalizedList.indexOfFirst { it.category_id == currentCategoryId }
        // Step 2: take the first regular category when the current one is missing.
        if (targetIndex == -1) {
            // Pseudo rows for all movies, favourites and add-group are skipped, so the first real
            // category wins.
            targetIndex = finalizedList.indexOfFirst { it.category_id !in listOf("ALL_MOVIES_ID", "FAV_MOVIES_ID", "ADD_GROUP_ID") }
        }
        // Step 3: fallback to All Movies when no regular category exists.
        if (targetIndex == -1) {
            targetIndex = finalizedList.indexOfFirst { it.category_id == "ALL_MOVIES_ID" }
        }
        // Step 4: ultimate fallback to first row.
        if (targetIndex == -1 && finalizedList.isNotEmpty()) {
            targetIndex = 0
        }

        // Still -1 only for an empty list; then nothing is selected and no load starts.
        if (targetIndex != -1) {
            currentCategoryId = finalizedList[targetIndex].category_id
            if (isCategoryAdapterInitialized()) {
                categoryAdapter.setSelectedPosition(targetIndex)
                categoryAdapter.notifyItemChanged(targetIndex)
            }

            // Trigger movie loads only on first startup pass.
            if (isFirstAppLoad) {
                isViewingFavorites = false
                fetchMoviesForCategoryAPI(currentCategoryId)
                // Focus is requested after a short delay so the row has been laid out; a row
                // without a view yet gets no focus.
                listCategories.postDelayed({ mActivity.focusSelectedCategory(targetIndex) }, 50)
            }
        }
}

internal fun MoviesActivity.focusSelectedCategory(targetIndex: Int) {
    listCategories.layoutManager?.findViewByPosition(targetIndex)?.requestFocus()
}

internal fun CoroutineScope.applyFinalizedCategories(mActivity: MoviesActivity, finalizedList: MutableList<VodCategoryModel>) {
        // A cancelled scope or a closing activity must not touch views or state.
        if (!isActive || mActivity.isDestroyed || mActivity.isFinishing) return
        mActivity.categoriesList = finalizedList
        mActivity.updateCategoryList(finalizedList)
        // Posted so the adapter already holds the new rows when a position is selected.
        mActivity.listCategories.post { mActivity.applyInitialCategory(finalizedList, mActivity) }
}

// The lateinit adapter can't be checked with isInitialized outside the activity class.
internal fun MoviesActivity.isCategoryAdapterInitialized(): Boolean =
    try {
        // Reading the property throws while it is unassigned, so the read itself is the check.
        categoryAdapter
        true
    } catch (e: UninitializedPropertyAccessException) {
        false
    }
