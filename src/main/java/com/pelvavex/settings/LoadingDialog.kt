/*
 * Builds the loading dialog's views in code: a rounded panel with a title, a message, a horizontal
 * progress bar and a percentage label. The bar and the label are returned with the dialog, so a
 * loader can update them and dismiss the dialog when it is done.
 */
package com.pelvavex.settings

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.pelvavex.R

/**
 * Shows the playlist loading dialog, which cannot be cancelled, and returns it with its progress
 * bar and percentage text.
 */
fun BaseActivity.showLoadingDialog(): Triple<Dialog, ProgressBar, TextView> {
    val loadingDialog = Dialog(this)
    loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    // Back presses and taps outside the dialog do not close it, so whoever holds the returned
    // dialog must dismiss it.
    loadingDialog.setCancelable(false)

    // Sizes are given in dp and multiplied by density. At density 2.0, the 30 dp padding becomes
    // 60 px and the 32 dp corner radius becomes 64 px.
    val scale = resources.displayMetrics.density
    val layout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        val padding = (30 * scale).toInt()
        setPadding(padding, padding, padding, padding)
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor("#03073B"))
            cornerRadius = 32f * scale
            setStroke((2 * scale).toInt(), Color.parseColor("#FFD700"))
        }
        // The panel asks for 85% of the screen width, so a screen 1920 px wide gives 1632 px. The
        // height follows the content.
        layoutParams = ViewGroup.LayoutParams((resources.displayMetrics.widthPixels * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    val titleText = TextView(this).apply {
        text = getString(R.string.dialog_first_time_loading_title)
        setTextColor(Color.parseColor("#FFD700"))
        textSize = 22f
        setTypeface(null, Typeface.BOLD)
        gravity = Gravity.CENTER
        setPadding(0, 0, 0, (10 * scale).toInt())
    }

    val messageText = TextView(this).apply {
        text = getString(R.string.dialog_first_time_loading_msg)
        setTextColor(Color.WHITE)
        textSize = 16f
        gravity = Gravity.CENTER
        setPadding(0, 0, 0, (20 * scale).toInt())
    }

    // The horizontal style makes a determinate bar that draws its progress value. The default
    // style is an indeterminate spinner that ignores it.
    val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
        // Progress runs from 0 to 100, matching the "0%" label below.
        max = 100
        progress = 0
        progressTintList = ColorStateList.valueOf(Color.parseColor("#4CAF50"))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (20 * scale).toInt()).apply {
            setMargins(0, 0, 0, (10 * scale).toInt())
        }
    }

    val progressPercentageText = TextView(this).apply {
        text = "0%"
        setTextColor(Color.LTGRAY)
        textSize = 14f
        gravity = Gravity.CENTER
    }

    layout.addView(titleText)
    layout.addView(messageText)
    layout.addView(progressBar)
    layout.addView(progressPercentageText)
    loadingDialog.setContentView(layout)
    // A transparent window background lets the panel's rounded corners show instead of the
    // window's own rectangle.
    loadingDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    // The triple is returned even when the dialog was not shown. Between this check and the call,
    // the window can still go away, and show then throws, which the catch logs.
    if (!isFinishing && !isDestroyed) {
        try {
            loadingDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    return Triple(loadingDialog, progressBar, progressPercentageText)
}
