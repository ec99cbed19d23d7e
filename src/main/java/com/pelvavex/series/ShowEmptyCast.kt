/*
 * Makes the cast section visible with a one-item horizontal list holding a not-available
 * placeholder, as showCastList does for an empty cast.
 */
package com.pelvavex.series

import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvavex.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

fun showEmptyCast(
    scope: CoroutineScope,
    activity: SeriesActivity,
    layoutCastSection: LinearLayout,
    recyclerCast: RecyclerView
) {
    // This function is public, so it repeats the lifecycle guard rather than relying on its
    // caller.
    if (!scope.isActive || activity.isDestroyed || activity.isFinishing) return

    layoutCastSection.visibility = android.view.View.VISIBLE
    // Show a single "not available" placeholder entry
    recyclerCast.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
    // The placeholder uses the localized not-available text and null as its second field.
    recyclerCast.adapter = CastAdapter(activity, listOf(CastMember(activity.getString(R.string.not_available_value), null)))
}
