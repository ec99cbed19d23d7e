/*
 * Replaces the activity's EPG list with newEpgList, skipping a finishing activity or a channel no
 * longer previewed.
 */
package com.pelvavex.live

internal suspend fun epgListUpdate(activity: LiveActivity, channel: LiveChannel, newEpgList: List<EpgItem>) {
    if (activity.isDestroyed || activity.isFinishing) return
    if (activity.currentPreviewChannel?.stream_id == channel.stream_id) {
        activity.currentEpgList.clear()
        activity.currentEpgList.addAll(newEpgList)
    }
}
