/*
 * Reveals the trailer button and makes clicks open the URL through openTrailer.
 */
package com.pelvavex.series

import android.view.View
import android.widget.LinearLayout

fun showTrailerButton(activity: SeriesActivity, btnTrailer: LinearLayout, url: String) {
    if (activity.isDestroyed || activity.isFinishing) return
    // A visible button keeps its first URL.
    if (btnTrailer.visibility == View.VISIBLE) return // Already shown

    btnTrailer.visibility = View.VISIBLE
    btnTrailer.setOnClickListener { openTrailer(url, activity) }
}
