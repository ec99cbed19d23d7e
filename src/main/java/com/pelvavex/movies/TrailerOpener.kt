/*
 * Opens a trailer URL in whatever app handles ACTION_VIEW and reports failures with a toast
 * instead of throwing.
 */
package com.pelvavex.movies

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.pelvavex.R

internal fun openTrailer(url: String, activity: MoviesActivity, view: View) {
    try {
        val playerIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        playerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(playerIntent)
    } catch (e: android.content.ActivityNotFoundException) {
        Toast.makeText(activity, activity.getString(R.string.error_no_player_installed), Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(activity, activity.getString(R.string.error_opening_trailer), Toast.LENGTH_SHORT).show()
    }
}
