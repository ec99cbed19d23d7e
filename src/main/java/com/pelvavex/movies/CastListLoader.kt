/*
 * Shows the cast section and fills its RecyclerView with a horizontal list of cast members. This
 * only happens while the calling scope is active and the activity is alive.
 */
package com.pelvavex.movies

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

fun CoroutineScope.showCastSection(
    activity: MoviesActivity,
    layoutCastSection: LinearLayout,
    recyclerCast: RecyclerView,
    castList: List<MoviesActivity.CastMember>
) {
    if (isActive && !activity.isDestroyed && !activity.isFinishing) {
        layoutCastSection.visibility = View.VISIBLE
        // Each call sets a new layout manager and adapter, so a repeat call rebuilds the list from
        // scratch.
        recyclerCast.layoutManager = LinearLayoutManager(
            recyclerCast.context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        recyclerCast.adapter = MoviesActivity.CastAdapter(activity, castList)
    }
}
