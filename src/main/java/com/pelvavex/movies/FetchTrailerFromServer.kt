/*
 * Looks up a movie's trailer on the playlist server and, if one exists, shows the trailer button
 * and wires it to openTrailer. The credentials and host come from the playlist URL, and the VOD id
 * comes from the movie URL. They form a get_vod_info request to player_api.php. The network read
 * is blocking, and only the view update switches to the main dispatcher. Every failure leaves the
 * button unchanged, and the connection is released on every path.
 */
package com.pelvavex.movies

import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun fetchTrailerFromServer(playlistUrl: String, movie: VodStreamModel, activity: MoviesActivity, btnTrailer: android.widget.LinearLayout) {
    var conn: HttpURLConnection? = null
    try {
        val uri = Uri.parse(playlistUrl)
        val baseUrl = "${uri.scheme}://${uri.host}${if (uri.port != -1) ":${uri.port}" else ""}"
        val username = uri.getQueryParameter("username")
        val password = uri.getQueryParameter("password")
        // The last path segment without its extension is the id, so ".../movie/u/p/123.mkv" gives
        // "123". With no segment the id is empty.
        val vodId = Uri.parse(movie.url).lastPathSegment?.substringBeforeLast(".") ?: ""

        // If a credential or the id is missing, no request is made.
        if (username != null && password != null && vodId.isNotEmpty()) {
            val apiUrl = "$baseUrl/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_vod_info&vod_id=$vodId"
            val url = URL(apiUrl)
            conn = url.openConnection() as HttpURLConnection
            // A timeout throws and ends up in the catch below.
            conn.connectTimeout = 5000
            conn.readTimeout = 5000

            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val responseStr = conn.inputStream.bufferedReader().use { it.readText() }
                val jsonObj = JSONObject(responseStr)
                val infoObj = jsonObj.optJSONObject("info")

                if (infoObj != null) {
                    // The first non-empty of youtube_trailer, trailer and trial wins. If all are
                    // empty, nothing is shown.
                    val trailerUrl = infoObj.optString("youtube_trailer", "")
                        .ifEmpty { infoObj.optString("trailer", "") }
                        .ifEmpty { infoObj.optString("trial", "") }

                    if (trailerUrl.isNotEmpty()) {
                        val finalUrl = if (trailerUrl.startsWith("http") || trailerUrl.contains("://")) trailerUrl else "https://www.youtube.com/watch?v=$trailerUrl"
                        withContext(Dispatchers.Main) {
                            // The button is only touched while the coroutine is active and the
                            // activity is alive.
                            if (isActive && !activity.isDestroyed && !activity.isFinishing) {
                                btnTrailer.visibility = View.VISIBLE
                                btnTrailer.setOnClickListener { view -> openTrailer(finalUrl, activity, view) }
                            }
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Network, HTTP and JSON errors are only logged.
        e.printStackTrace()
    } finally {
        // conn stays null when no request was made, so the safe call skips it.
        conn?.disconnect()
    }
}
