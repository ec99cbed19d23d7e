/*
 * Shows the cast section as a horizontal list of cast members, or hands an empty list to
 * showEmptyCast.
 */
package com.pelvavex.series

import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

fun showCastList(
    scope: CoroutineScope,
    activity: SeriesActivity,
    layoutCastSection: LinearLayout,
    castList: List<CastMember>,
    recyclerCast: RecyclerView
) {
    // Nothing is touched after the scope is cancelled or the activity is finishing.
    if (!scope.isActive || activity.isDestroyed || activity.isFinishing) return

    layoutCastSection.visibility = android.view.View.VISIBLE
    if (castList.isEmpty()) {
        // showEmptyCast repeats the lifecycle check and shows one placeholder entry.
        showEmptyCast(scope, activity, layoutCastSection, recyclerCast)
    } else {
        recyclerCast.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        recyclerCast.adapter = CastAdapter(activity, castList)
    }
}
