/*
 * Shows the UI effect of a favourite toggle whose new state is passed in. It shows a toast, edits
 * the displayed series list and the category cache, and refreshes the grid. It then updates the
 * favourites category count and finally invokes onComplete with shouldBeFav. The size of
 * currentFavs is shown as the count, and its ids mark the leading favourite block.
 */
package com.pelvavex.series

import android.widget.Toast
import com.pelvavex.R

internal fun SeriesActivity.applyFavoriteToggle(
    series: SeriesItem,
    shouldBeFav: Boolean,
    currentFavs: List<SeriesItem>,
    onComplete: ((Boolean) -> Unit)?,
) {
    // This early return also skips onComplete.
    if (isDestroyed || isFinishing) return
    val toastMsg = if (shouldBeFav) {
        getString(R.string.toast_added_favorite)
    } else {
        getString(R.string.toast_removed_favorite)
    }
    Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show()

    // In the favourites view the item is removed whatever shouldBeFav is. The remaining positions
    // are then renumbered from 1.
    if (isViewingFavorites || currentCategoryId == "FAV_SERIES_ID") {
        val displayIndex = currentDisplayedSeries.indexOfFirst { it.series_id == series.series_id }
        if (displayIndex != -1) {
            currentDisplayedSeries.removeAt(displayIndex)
            currentCategorySeriesCache.removeAll { it.series_id == series.series_id }
            currentDisplayedSeries.forEachIndexed { index, item ->
                currentDisplayedSeries[index] = item.copy(position = index + 1)
            }
            updateSeriesGrid(currentDisplayedSeries)
        }
    } else if (etSearch.text.isEmpty()) {
        // A search result changes the favourites only; the open category's list and order stay.
        val displayIndex = currentDisplayedSeries.indexOfFirst { it.series_id == series.series_id }
        if (displayIndex != -1) {
            val seriesInList = currentDisplayedSeries[displayIndex]
            // Stripping the marker first keeps repeated toggles from stacking "⭐ ⭐ ".
            val cleanName = seriesInList.name.replace("⭐ ", "").trim()
            val updatedSeries =
                seriesInList.copy(name = if (shouldBeFav) "⭐ $cleanName" else cleanName)

            currentDisplayedSeries.removeAt(displayIndex)
            currentCategorySeriesCache.removeAll { it.series_id == series.series_id }

            if (shouldBeFav) {
                // New favorite goes right after the leading block of favorites
                val favIds = currentFavs.map { it.series_id }.toSet()
                // The removed series itself no longer counts here. Example: favIds {A,B,X} and the
                // list [A,B,C,D] give insertIndex 2, so X lands between B and C.
                var insertIndex = 0
                while (insertIndex < currentDisplayedSeries.size &&
                    currentDisplayedSeries[insertIndex].series_id in favIds
                ) {
                    insertIndex++
                }
                currentDisplayedSeries.add(insertIndex, updatedSeries)
                // The cache receives the same index, which was computed on the displayed list.
                currentCategorySeriesCache.add(insertIndex, updatedSeries)
            } else {
                // Unfavouriting puts the item back in its old slot.
                currentDisplayedSeries.add(displayIndex, updatedSeries)
                currentCategorySeriesCache.add(displayIndex, updatedSeries)
            }

            // Positions are 1-based and follow the new order.
            for (index in currentDisplayedSeries.indices) {
                currentDisplayedSeries[index] =
                    currentDisplayedSeries[index].copy(position = index + 1)
            }

            updateSeriesGrid(currentDisplayedSeries)

            // Custom groups and regular categories persist their order through different saves.
            if (currentCategoryId.startsWith("CUSTOM_")) {
                saveCustomGroupSeries(currentCategoryId, currentDisplayedSeries)
            } else {
                saveSeriesCustomOrder(currentCategoryId, currentDisplayedSeries)
            }
        }
    }

    // The count is refreshed only when the adapter exists and the favourites category is listed.
    if (categoryAdapter != null) {
        val idx = categoriesList.indexOfFirst { it.category_id == "FAV_SERIES_ID" }
        if (idx != -1) {
            categoriesList[idx] = categoriesList[idx].copy(seriesCount = currentFavs.size)
            categoryAdapter!!.updateData(categoriesList.toList())
        }
    }

    onComplete?.invoke(shouldBeFav)
}
