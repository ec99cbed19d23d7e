/*
 * Looks up a movie on TMDB by a cleaned-up title, then shows its backdrop and up to 15 cast
 * members. The OkHttp execute() calls block the calling thread, so only the UI steps switch to
 * Dispatchers.Main. A search with no results is retried once with a shortened title. The first
 * result supplies both the backdrop path and the ID used for the credits request. Any exception
 * ends the lookup and is only printed.
 */
package com.pelvavex.movies

import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun MoviesActivity.fetchCastFromTMDB(
    title: String,
    tmdbApiKey: String,
    ivRealBackdrop: ImageView?,
    layoutCastSection: LinearLayout,
    recyclerCast: RecyclerView
) {
    try {
        // Clean the title
        var cleanTitle = title.replace("⭐", "").trim()
        // Removes a leading tag in brackets or parentheses; for example, "[EN] Dune 2021 FHD"
        // becomes "Dune 2021 FHD", and the next steps reduce it to "Dune".
        cleanTitle = cleanTitle.replace(Regex("^(\\[.*?\\]|\\(.*?\\))\\s*"), "").trim()
        // Removes whole-word years from 1900 to 2099.
        cleanTitle = cleanTitle.replace(Regex("\\b(19|20)\\d{2}\\b"), "").trim()
        cleanTitle = cleanTitle.replace(Regex("\\(\\d{4}\\)"), "").trim()
        cleanTitle = cleanTitle.replace(Regex("(?i)(fhd|hd|4k|1080p|720p|x264|x265|hevc|h265|blu-ray)"), "").trim()
        // Turns separator marks into spaces, and the next line collapses runs of spaces.
        cleanTitle = cleanTitle.replace(Regex("(?i)( - | \\| |\\_|- )"), " ").trim()
        cleanTitle = cleanTitle.replace(Regex("\\s+"), " ").trim()

        val locale = Locale.getDefault()
        // Builds a language-country tag such as "en-US" for localized TMDB text.
        val lang = "${locale.language}-${locale.country}"
        val encoded = URLEncoder.encode(cleanTitle, "UTF-8")

        // Search TMDB for movie ID
        val searchUrl = "https://api.themoviedb.org/3/search/movie?api_key=$tmdbApiKey&query=$encoded&language=$lang"
        var request = Request.Builder().url(searchUrl).build()
        var response = MoviesActivity.sharedClient.newCall(request).execute()

        if (!response.isSuccessful) { response.close(); return }

        // A missing body becomes "", which JSONObject rejects with a JSONException that the catch
        // below handles.
        var json = JSONObject(response.body?.string() ?: "")
        var results = json.optJSONArray("results")

        // Try without subtitle if no results
        if (results == null || results.length() == 0) {
            // Keeps the part before the first colon or hyphen. For example, "Dune: Part Two"
            // becomes "Dune", and "Spider-Man" becomes "Spider".
            val beforeColon = cleanTitle.split(Regex("[:\\-]"))[0].trim()
            // Drops a trailing one- or two-digit number, so "Saw 2" becomes "Saw".
            val withoutNum = beforeColon.replace(Regex("(?i)\\b\\d{1,2}\\b$"), "").trim()
            // Retries only when shortening actually changed the title and left something to search
            // for.
            if (withoutNum.isNotEmpty() && withoutNum != cleanTitle) {
                val shortEncoded = URLEncoder.encode(withoutNum, "UTF-8")
                val shortSearchUrl = "https://api.themoviedb.org/3/search/movie?api_key=$tmdbApiKey&query=$shortEncoded&language=$lang"
                request = Request.Builder().url(shortSearchUrl).build()
                response = MoviesActivity.sharedClient.newCall(request).execute()
                if (response.isSuccessful) {
                    json = JSONObject(response.body?.string() ?: "")
                    results = json.optJSONArray("results")
                } else response.close()
            }
        }

        if (results == null || results.length() <= 0) return

        // Treats the top search hit as the match.
        val movie = results.getJSONObject(0)
        val movieId = movie.optInt("id", 0)

        // Load backdrop image
        val backdropPath = movie.optString("backdrop_path", "")
        // optString turns a JSON null into the text "null", so that text is rejected along with an
        // empty path.
        if (backdropPath.isNotEmpty() && backdropPath != "null") {
            val backdropUrl = "https://image.tmdb.org/t/p/w1280$backdropPath"
            // The backdrop is posted before the credits request, so it still appears if the
            // credits call fails.
            withContext(Dispatchers.Main) {
                loadCastBackdrop(this@fetchCastFromTMDB, ivRealBackdrop, backdropUrl)
            }
        }

        // An ID of 0 is the default used when "id" is missing.
        if (movieId == 0) return

        // Get credits
        val creditsUrl = "https://api.themoviedb.org/3/movie/$movieId/credits?api_key=$tmdbApiKey&language=$lang"
        request = Request.Builder().url(creditsUrl).build()
        response = MoviesActivity.sharedClient.newCall(request).execute()

        if (!response.isSuccessful) { response.close(); return }

        json = JSONObject(response.body?.string() ?: "")
        val castMembers = json.optJSONArray("cast")
        val castList = mutableListOf<MoviesActivity.CastMember>()

        if (castMembers != null) {
            val maxCast = minOf(castMembers.length(), 15)
            for (i in 0 until maxCast) {
                val member = castMembers.getJSONObject(i)
                val name = member.optString("name", "")
                val profilePath = member.optString("profile_path", "")
                castList.add(MoviesActivity.CastMember(name, profilePath))
            }
        }

        if (castList.isEmpty()) return

        // The cast list is built off the main thread and handed to the UI only when it is
        // non-empty.
        withContext(Dispatchers.Main) {
            showCastSection(this@fetchCastFromTMDB, layoutCastSection, recyclerCast, castList)
        }

    } catch (e: Exception) {
        e.printStackTrace()
    }
}
