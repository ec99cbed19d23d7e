/*
 * Opens a trailer URL in any app that handles ACTION_VIEW. If no app matches or the launch fails,
 * it shows a toast instead of crashing. Both overloads follow the same path, and the internal one
 * also prints the stack trace of unexpected errors.
 */
package com.pelvavex.series

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.pelvavex.R

fun openTrailer(url: String, activity: SeriesActivity) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The flag starts the handling app in a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(activity, activity.getString(R.string.error_no_player_installed), Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(activity, activity.getString(R.string.error_opening_trailer), Toast.LENGTH_SHORT).show()
    }
}

internal fun openTrailer(url: String, activity: SeriesActivity, view: View) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        activity.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(activity, activity.getString(R.string.error_no_player_installed), Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(activity, activity.getString(R.string.error_opening_trailer), Toast.LENGTH_SHORT).show()
    }
}
