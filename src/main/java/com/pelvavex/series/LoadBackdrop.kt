/*
 * Loads the backdrop URL into the given ImageView with Glide.
 */
package com.pelvavex.series

import android.widget.ImageView
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

fun loadBackdrop(scope: CoroutineScope, activity: SeriesActivity, backdropView: ImageView?, backdropUrl: String) {
    // Stops once the scope is cancelled or the activity is closing, and a null view is skipped.
    if (!scope.isActive || activity.isDestroyed || activity.isFinishing) return

    backdropView?.let { view ->
        Glide.with(activity)
            .load(backdropUrl)
            .into(view)
    }
}
