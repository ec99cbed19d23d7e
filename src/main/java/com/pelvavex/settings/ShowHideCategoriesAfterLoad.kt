/*
 * Once categories have loaded, closes the loading dialog and opens the hide-categories dialog with
 * the same arguments, but only while the activity is still alive.
 */
package com.pelvavex.settings

import android.app.Dialog
import android.content.SharedPreferences
import unnamed.Category

fun SettingsActivity.showHideCategoriesAfterLoad(
    loadingDialog: Dialog,
    categories: List<Category>,
    hiddenList: MutableList<String>,
    prefKey: String,
    titleText: String,
    settingsPrefs: SharedPreferences
) {
    if (!isDestroyed && !isFinishing) {
        loadingDialog.dismiss()
        buildAndShowHideCategoriesDialog(categories, hiddenList, prefKey, titleText, settingsPrefs)
    }
}
