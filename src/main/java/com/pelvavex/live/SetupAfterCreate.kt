/*
 * Initializes the preview player, buttons and controls, then loads categories, unless the activity
 * is closing.
 */
package com.pelvavex.live

internal suspend fun setupAfterCreate(activity: LiveActivity) {
    if (activity.isDestroyed || activity.isFinishing) return
    activity.initPreviewPlayer()
    activity.setupBottomButtons()
    activity.setupNavigationClicks()
    activity.setupExtraControls()
    activity.loadCategoriesFromDatabase()
}
