/*
 * Looks up a series' trailer over HTTP and reveals the trailer button when one exists. The server
 * address and credentials come from the saved playlist URL, and the series info is requested from
 * player_api.php. Each timeout is five seconds. Any exception is printed and swallowed, and the
 * connection is disconnected in finally.
 */
package com.pelvavex.series

import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun fetchTrailerFromServer(playlistUrl: String, series: SeriesItem, activity: SeriesActivity, btnTrailer: LinearLayout) {
    var connection: HttpURLConnection? = null
    try {
        val uri = Uri.parse(playlistUrl)
        val baseUrl = "${uri.scheme}://${uri.host}${if (uri.port != -1) ":${uri.port}" else ""}"
        val username = uri.getQueryParameter("username")
        val password = uri.getQueryParameter("password")
        val seriesId = series.series_id
        // Without both credentials or a nonzero series id, no request is made and the button stays
        // unchanged.
        if (username != null && password != null && seriesId != 0) {
            val infoUrl = "$baseUrl/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_series_info&series_id=$seriesId"
            connection = URL(infoUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val jsonStr = connection.inputStream.bufferedReader().use { it.readText() }
                val info = JSONObject(jsonStr).optJSONObject("info")
                if (info != null) {
                    var trailerId = info.optString("youtube_trailer", "")
                    // Falls back from youtube_trailer to trailer, then to trial, keeping the first
                    // non-empty value.
                    if (trailerId.isEmpty()) { trailerId = info.optString("trailer", "") }
                    if (trailerId.isEmpty()) { trailerId = info.optString("trial", "") }
                    if (trailerId.isNotEmpty()) {
                        // A bare id such as "abc" becomes a YouTube watch URL; anything already
                        // containing a scheme is used as is.
                        val url = if (trailerId.startsWith("http") || trailerId.contains("://")) trailerId else "https://www.youtube.com/watch?v=$trailerId"
                        withContext(Dispatchers.Main) {
                            // The network call may outlast the screen, so the activity state is
                            // checked again before touching views.
                            if (isActive && !activity.isDestroyed && !activity.isFinishing) {
                                btnTrailer.visibility = View.VISIBLE
                                btnTrailer.setOnClickListener { openTrailer(url, activity, it) }
                            }
                        }
                    }
                }
            }
        }
    } catch (e: Exception) { e.printStackTrace() } finally { connection?.disconnect() }
}
