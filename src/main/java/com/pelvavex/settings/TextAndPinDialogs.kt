/*
 * Builds two dialogs on a BaseActivity: a one-line text prompt and a parental PIN check. Each puts
 * an EditText in a device-default alert and returns the shown dialog. Callers get their callback
 * only when the Save or Unlock button accepts the entry.
 */
package com.pelvavex.settings

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import com.pelvavex.R

/** A one-line text prompt with Save and Cancel, as the option dialogs' rename uses it. Returns the dialog shown. */
fun BaseActivity.showTextPrompt(title: String, current: String, onSave: (String) -> Unit): AlertDialog {
    val input = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_TEXT
        setText(current)
        setPadding(40, 40, 40, 40)
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.WHITE)
    }
    // Save trims the entry and calls onSave only when text remains: "  Games " gives "Games",
    // while "   " closes the dialog with no call. Cancel only dismisses.
    return AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(title).setView(input)
        .setPositiveButton(getString(R.string.btn_save)) { _, _ -> input.text.toString().trim().takeIf { it.isNotEmpty() }?.let(onSave) }
        .setNegativeButton(getString(R.string.btn_cancel_dialog), null).show()
}

/**
 * The parental PIN: the first use creates it (TVPLUSPRO_SETTINGS/PARENTAL_PIN), later uses must
 * match it. Returns the dialog shown.
 */
fun BaseActivity.showParentalPinDialog(onSuccess: () -> Unit): AlertDialog {
    val prefs = getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
    val savedPin = prefs.getString("PARENTAL_PIN", "")
    // The PIN is read with a default of "", so a missing key and an empty stored PIN both put the
    // dialog in create mode.
    val create = savedPin.isNullOrEmpty()
    val input = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        hint = getString(if (create) R.string.pin_hint_create else R.string.pin_hint_enter)
        setPadding(40, 40, 40, 40)
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.WHITE)
    }
    return AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle(getString(if (create) R.string.pin_title_create else R.string.pin_title_enter))
        .setMessage(getString(if (create) R.string.pin_msg_create_master else R.string.pin_msg_protected))
        .setView(input)
        .setPositiveButton(getString(if (create) R.string.btn_save else R.string.btn_unlock)) { _, _ ->
            val entered = input.text.toString()
            // Branch order matters: the empty check comes first, so create mode never stores an
            // empty PIN. In enter mode an empty entry cannot equal the non-empty saved PIN, so it
            // is refused.
            when {
                create && entered.isEmpty() -> Toast.makeText(this, getString(R.string.toast_pin_empty), Toast.LENGTH_SHORT).show()
                create -> {
                    prefs.edit().putString("PARENTAL_PIN", entered).apply()
                    Toast.makeText(this, getString(R.string.toast_pin_saved), Toast.LENGTH_SHORT).show()
                    onSuccess()
                }
                // Unlocking compares the exact entered text, with no trimming.
                entered == savedPin -> onSuccess()
                else -> Toast.makeText(this, getString(R.string.toast_pin_incorrect), Toast.LENGTH_SHORT).show()
            }
        }
        .setNegativeButton(getString(R.string.btn_cancel_dialog), null).show()
}
