/*
 * Empties the displayed series list, redraws the grid with nothing in it, and shows a brief
 * no-series toast.
 */
package com.pelvavex.series

import android.widget.Toast
import com.pelvavex.R

internal fun showNoSeriesFoundAgain(activity: SeriesActivity) {
    activity.currentDisplayedSeries = mutableListOf()
    activity.updateSeriesGrid(activity.currentDisplayedSeries)

    Toast.makeText(activity, activity.getString(R.string.toast_no_series), Toast.LENGTH_SHORT).show()
}
