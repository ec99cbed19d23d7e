/*
 * Handles a series whose details could not be loaded. If the scope and activity are still live, it
 * closes the loading dialog if it is still showing and shows a short toast.
 */
package com.pelvavex.series

import android.app.AlertDialog
import android.widget.Toast

import com.pelvavex.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun applySeriesInfoNotAvailable(
    scope: CoroutineScope,
    activity: SeriesActivity,
    loadingDialog: AlertDialog,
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
    Toast.makeText(activity, activity.getString(R.string.toast_info_not_available), Toast.LENGTH_SHORT).show()
}
