/*
 * Wires up navigation and extra controls unless the activity is finishing or destroyed.
 */
package com.pelvavex.movies

fun MoviesActivity.setupIfAlive() {
    if (!isDestroyed && !isFinishing) {
        setupNavigationClicks()
        setupExtraControls()
    }
}
