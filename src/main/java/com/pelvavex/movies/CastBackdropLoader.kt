/*
 * Loads a backdrop image from a URL into an optional ImageView with Glide, for a MoviesActivity.
 */
package com.pelvavex.movies

import android.widget.ImageView
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

fun CoroutineScope.loadCastBackdrop(
    activity: MoviesActivity,
    ivRealBackdrop: ImageView?,
    backdropUrl: String
) {
    // Nothing loads once the scope is cancelled or the activity is going away, or when the
    // ImageView is null.
    if (isActive && !activity.isDestroyed && !activity.isFinishing) {
        ivRealBackdrop?.let { backdropImage ->
            Glide.with(activity)
                .load(backdropUrl)
                .into(backdropImage)
        }
    }
}
