/*
 * Dismisses the loading dialog and shows a short connection-error toast, doing nothing if the
 * coroutine scope is no longer active or the activity is finishing or destroyed.
 */
package com.pelvavex.movies

import android.app.AlertDialog
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class ShowConnectionErrorToast(
    private val activity: MoviesActivity,
    private val loadingDialog: AlertDialog
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (!scope.isActive || activity.isDestroyed || activity.isFinishing) return
        if (loadingDialog.isShowing) loadingDialog.dismiss()
        Toast.makeText(
            activity,
            activity.getString(com.pelvavex.R.string.toast_connection_error),
            Toast.LENGTH_SHORT
        ).show()
    }
}
