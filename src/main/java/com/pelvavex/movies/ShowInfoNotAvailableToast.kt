/*
 * Uses the same guard and dialog handling as the connection-error action, but its toast reports
 * that movie info is not available; MovieInfoLoader uses it when credentials, the id, a 200 reply
 * or the info object are missing.
 */
package com.pelvavex.movies

import android.app.AlertDialog
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class ShowInfoNotAvailableToast(
    private val activity: MoviesActivity,
    private val loadingDialog: AlertDialog
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (!scope.isActive || activity.isDestroyed || activity.isFinishing) return
        if (loadingDialog.isShowing) loadingDialog.dismiss()
        Toast.makeText(
            activity,
            activity.getString(com.pelvavex.R.string.toast_info_not_available),
            Toast.LENGTH_SHORT
        ).show()
    }
}
