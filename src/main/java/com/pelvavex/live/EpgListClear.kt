/*
 * Empties the activity's EPG list only while the given channel is still previewed.
 */
package com.pelvavex.live

internal suspend fun epgListClear(activity: LiveActivity, channel: LiveChannel) {
    if (activity.isDestroyed || activity.isFinishing) return
    if (activity.currentPreviewChannel?.stream_id == channel.stream_id) {
        activity.currentEpgList.clear()
    }
}
