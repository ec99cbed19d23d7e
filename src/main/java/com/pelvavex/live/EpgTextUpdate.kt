/*
 * Writes finalEpgText to the EPG and preview program-info views when this channel is still the
 * previewed one.
 */
package com.pelvavex.live

internal suspend fun epgTextUpdate(activity: LiveActivity, channel: LiveChannel, finalEpgText: String) {
    if (activity.isDestroyed || activity.isFinishing) return
    if (activity.currentPreviewChannel?.stream_id == channel.stream_id) {
        activity.tvEpgProgramInfo.text = finalEpgText
        activity.tvPreviewProgramInfo.text = finalEpgText
    }
}
