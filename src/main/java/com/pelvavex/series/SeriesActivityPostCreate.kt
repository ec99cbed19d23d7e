/*
 * Wires navigation and extra controls unless the activity is finishing or destroyed.
 */
package com.pelvavex.series

internal fun SeriesActivity.setupAfterCreate() {
    if (!isDestroyed && !isFinishing) {
        setupNavigationClicks()
        setupExtraControls()
    }
}
