/*
 * Shows the fetched details for a series. After checking that the coroutine and activity are still
 * live, it closes the loading dialog if open and hands every field to the activity's info display.
 */
package com.pelvavex.series

import android.app.AlertDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

@Suppress("LongParameterList")
internal fun applySeriesInfo(
    scope: CoroutineScope,
    activity: SeriesActivity,
    loadingDialog: AlertDialog,
    series: SeriesItem,
    plot: String,
    cast: String,
    director: String,
    rating: String,
    releaseDate: String,
    genre: String,
) {
    if (!scope.isActive ||
        activity.isDestroyed ||
        activity.isFinishing
    ) {
        return
    }

    if (loadingDialog.isShowing) {
        loadingDialog.dismiss()
    }

    activity.showProfessionalSeriesInfo(
        series,
        plot,
        cast,
        director,
        rating,
        releaseDate,
        genre,
    )
}
