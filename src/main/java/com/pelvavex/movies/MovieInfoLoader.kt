/*
 * Builds a get_vod_info request from the playlist URL's scheme, host, port and credentials plus
 * the movie's id. It parses the returned info object and hands the result to one of three
 * main-thread actions: the info content, an info-not-available toast or a connection-error toast.
 * The finally block closes the connection whatever the outcome.
 */
package com.pelvavex.movies

import android.app.AlertDialog
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fetches movie metadata (plot, cast, …) from the playlist server's player API; reports UI via [MoviesActivity]. */
internal class MovieInfoLoader(
    private val playlistUrl: String,
    private val movie: VodStreamModel,
    private val activity: MoviesActivity,
    private val loadingDialog: AlertDialog
) {
    suspend fun load() {
        var connection: HttpURLConnection? = null
        try {
            val uri = android.net.Uri.parse(playlistUrl)
            val baseUrl =
                "${uri.scheme}://${uri.host}${if (uri.port != -1) ":${uri.port}" else ""}"
            val username = uri.getQueryParameter("username")
            val password = uri.getQueryParameter("password")
            // The id is the last path segment up to its first dot, e.g. .../movie/u/p/123.mkv
            // gives 123; a URL without a path yields an empty id.
            val movieId = android.net.Uri.parse(movie.url)
                .lastPathSegment
                ?.substringBefore(".") ?: ""

            // Missing credentials or id skip the request and fall through to the not-available
            // toast.
            if (username != null && password != null && movieId.isNotEmpty()) {
                val infoUrl =
                    "$baseUrl/player_api.php?username=${android.net.Uri.encode(username)}&password=${android.net.Uri.encode(password)}" +
                        "&action=get_vod_info&vod_id=$movieId"
                connection = URL(infoUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // Reading responseCode performs the request; non-200 replies also end at the
                // not-available toast.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response =
                        BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { it.readText() }
                    val jsonResponse = JSONObject(response)
                    val info = jsonResponse.optJSONObject("info")

                    if (info != null) {
                        // optString returns the fallback only when the key is absent; a present
                        // empty string is kept.
                        val finalPlot =
                            info.optString(
                                "plot",
                                activity.getString(com.pelvavex.R.string.no_description_available)
                            )
                        val finalCast =
                            info.optString("cast", activity.getString(com.pelvavex.R.string.unknown_value))
                        val finalDirector =
                            info.optString(
                                "director",
                                activity.getString(com.pelvavex.R.string.unknown_value)
                            )
                        val finalRating =
                            info.optString(
                                "rating",
                                activity.getString(com.pelvavex.R.string.not_available_value)
                            )
                        val finalReleaseDate =
                            info.optString(
                                "releasedate",
                                activity.getString(com.pelvavex.R.string.unknown_value)
                            )
                        val durationSec = info.optString("duration_secs", "0")
                        // Integer division truncates: 5400 gives 90, 5399 gives 89, and a missing
                        // or non-numeric value gives 0.
                        val finalDurationMins = (durationSec.toIntOrNull() ?: 0) / 60

                        withContext(Dispatchers.Main) {
                            ShowMovieInfoContent(
                                activity,
                                loadingDialog,
                                movie,
                                finalPlot,
                                finalCast,
                                finalDirector,
                                finalRating,
                                finalReleaseDate,
                                finalDurationMins
                            ).invoke(this)
                        }
                        // Leaves load() so the not-available toast below is skipped; the finally
                        // block still disconnects.
                        return
                    }
                }
            }

            withContext(Dispatchers.Main) {
                ShowInfoNotAvailableToast(activity, loadingDialog).invoke(this)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                ShowConnectionErrorToast(activity, loadingDialog).invoke(this)
            }
        } finally {
            connection?.disconnect()
        }
    }
}
