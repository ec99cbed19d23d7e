package com.pelvavex.series

import android.widget.Toast
import com.pelvavex.R
import unnamed.ToastUtils

internal fun showNoSeriesFoundAgain(activity: SeriesActivity) {
    // Same as showNoSeriesFound; currentCategorySeriesCache is left unchanged here.
    activity.currentDisplayedSeries = mutableListOf()
    activity.updateSeriesGrid(activity.currentDisplayedSeries)

    ToastUtils.showToast(activity, R.string.toast_no_series, activity, Toast.LENGTH_SHORT)
}
