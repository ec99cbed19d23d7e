/*
 * Fetches detailed information for one series from a player API on the same server as the playlist
 * URL. It reuses that URL's username and password query parameters. The network work runs on the
 * caller's dispatcher. Missing credentials, a non-200 status and a body with no "info" object each
 * lead to applySeriesInfoNotAvailable. Any exception leads to reportSeriesInfoConnectionError. A
 * success leads to applySeriesInfo. Each of these calls is switched to Dispatchers.Main.
 */
package com.pelvavex.series

import android.app.AlertDialog
import android.net.Uri
import com.pelvavex.R
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun SeriesActivity.loadSeriesInfo(
    playlistUrl: String,
    series: SeriesItem,
    loadingDialog: AlertDialog,
) {
    var conn: HttpURLConnection? = null
    try {
        val uri = Uri.parse(playlistUrl)
        val baseUrl = uri.scheme + "://" + uri.host + (if (uri.port != -1) ":${uri.port}" else "")
        val user = uri.getQueryParameter("username")
        val pass = uri.getQueryParameter("password")
        val seriesId = series.series_id

        // A series_id of 0 counts as no id, so no request is made.
        if (user == null || pass == null || seriesId == 0) {
            withContext(Dispatchers.Main) {
                applySeriesInfoNotAvailable(this, this@loadSeriesInfo, loadingDialog)
            }
            return
        }

        // Uri.encode keeps characters such as & or = in the credentials from splitting the query.
        val apiUrl =
            "$baseUrl/player_api.php?username=${Uri.encode(user)}&password=${Uri.encode(pass)}&action=get_series_info&series_id=$seriesId"
        val url = URL(apiUrl)
        conn = url.openConnection() as HttpURLConnection
        // Each timeout is 5 seconds, and a timeout throws into the catch below.
        conn.connectTimeout = 5000
        conn.readTimeout = 5000

        // Reading responseCode is what opens the connection, so a connection failure surfaces here
        // as an exception.
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            withContext(Dispatchers.Main) {
                applySeriesInfoNotAvailable(this, this@loadSeriesInfo, loadingDialog)
            }
            return
        }

        val json = conn.inputStream.bufferedReader().use { it.readText() }
        // A malformed body makes JSONObject throw, which is reported as a connection error rather
        // than "not available".
        val rootObj = JSONObject(json)
        val infoObj = rootObj.optJSONObject("info")

        if (infoObj == null) {
            withContext(Dispatchers.Main) {
                applySeriesInfoNotAvailable(this, this@loadSeriesInfo, loadingDialog)
            }
            return
        }

        // Each fallback string applies only when the key is missing, while an empty string that is
        // present is kept.
        val desc = infoObj.optString("plot", getString(R.string.no_description_available))
        val cast = infoObj.optString("cast", getString(R.string.unknown_value))
        val director = infoObj.optString("director", getString(R.string.unknown_value))
        val rating = infoObj.optString("rating", getString(R.string.not_available_value))
        val releaseDate = infoObj.optString("releaseDate", getString(R.string.unknown_value))
        val genre = infoObj.optString("genre", getString(R.string.unknown_value))

        withContext(Dispatchers.Main) {
            applySeriesInfo(
                this,
                this@loadSeriesInfo,
                loadingDialog,
                series,
                desc,
                cast,
                director,
                rating,
                releaseDate,
                genre,
            )
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            reportSeriesInfoConnectionError(this@loadSeriesInfo, loadingDialog)
        }
    } finally {
        // Runs after the early returns too; conn is still null if parsing or opening failed first.
        conn?.disconnect()
    }
}
