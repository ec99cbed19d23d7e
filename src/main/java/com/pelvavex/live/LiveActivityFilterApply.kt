/*
 * Replaces the displayed channels and redraws the grid, unless the coroutine is cancelled or the
 * activity is finishing or destroyed.
 */
package com.pelvavex.live

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun CoroutineScope.applyFilteredChannels(
    activity: LiveActivity,
    newFilteredList: MutableList<LiveChannel>,
) {
    if (isActive && !activity.isDestroyed && !activity.isFinishing) {
        activity.currentDisplayedChannels = newFilteredList
        activity.updateChannelGrid(activity.currentDisplayedChannels)
    }
}
