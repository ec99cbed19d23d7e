package com.pelvavex.series

import android.widget.Toast
import com.pelvavex.R
import unnamed.ToastUtils

// لا توجد سلاسل
internal fun showNoSeriesFound(activity: SeriesActivity) {
    // Clears the grid only; the category cache keeps its previous contents.
    activity.currentDisplayedSeries = mutableListOf()
    activity.updateSeriesGrid(activity.currentDisplayedSeries)

    ToastUtils.showToast(activity, R.string.toast_no_series, activity, Toast.LENGTH_SHORT)
}
