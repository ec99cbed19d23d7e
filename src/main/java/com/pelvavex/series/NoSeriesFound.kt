/*
 * Empties the displayed series and grid, leaving the category cache as it is, then shows a short
 * no-series toast.
 */
package com.pelvavex.series

import android.widget.Toast
import com.pelvavex.R

// لا توجد سلاسل
internal fun showNoSeriesFound(activity: SeriesActivity) {
    activity.currentDisplayedSeries = mutableListOf()
    activity.updateSeriesGrid(activity.currentDisplayedSeries)

    Toast.makeText(activity, activity.getString(R.string.toast_no_series), Toast.LENGTH_SHORT).show()
}
