/*
 * Shows the no-info EPG string in both program-info views only when the activity is alive and
 * still previewing this channel.
 */
package com.pelvavex.live

import com.pelvavex.R

internal suspend fun epgNoInfoUpdate(activity: LiveActivity, channel: LiveChannel) {
    if (activity.isDestroyed || activity.isFinishing) return
    if (activity.currentPreviewChannel?.stream_id == channel.stream_id) {
        activity.tvEpgProgramInfo.text = activity.getString(R.string.epg_no_info)
        activity.tvPreviewProgramInfo.text = activity.getString(R.string.epg_no_info)
    }
}
