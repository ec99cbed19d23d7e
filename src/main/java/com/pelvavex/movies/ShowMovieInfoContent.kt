/*
 * Holds the metadata MovieInfoLoader parsed, with its fallbacks already applied; on invoke it
 * closes the loading dialog and passes the data to the activity's info display.
 */
package com.pelvavex.movies

import android.app.AlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class ShowMovieInfoContent(
    private val activity: MoviesActivity,
    private val loadingDialog: AlertDialog,
    private val movie: VodStreamModel,
    private val plot: String,
    private val cast: String,
    private val director: String,
    private val rating: String,
    private val releaseDate: String,
    private val durationMins: Int
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Skips all UI work when the scope was cancelled or the activity is going away, so a reply
        // that arrives after the screen closes does nothing.
        if (!scope.isActive || activity.isDestroyed || activity.isFinishing) return
        if (loadingDialog.isShowing) loadingDialog.dismiss()
        activity.showProfessionalMovieInfo(
            movie,
            plot,
            cast,
            director,
            rating,
            releaseDate,
            durationMins.toString()
        )
    }
}
