/*
 * Dismisses the series loading dialog and shows a short connection-error toast, doing nothing if
 * the coroutine is cancelled or the activity is finishing or destroyed.
 */
package com.pelvavex.series

import android.app.AlertDialog
import android.widget.Toast
import com.pelvavex.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun CoroutineScope.reportSeriesInfoConnectionError(
    activity: SeriesActivity,
    loadingDialog: AlertDialog,
) {
    if (!isActive || activity.isDestroyed || activity.isFinishing) return
    if (loadingDialog.isShowing) loadingDialog.dismiss()
    Toast.makeText(activity, activity.getString(R.string.toast_connection_error), Toast.LENGTH_SHORT).show()
}
