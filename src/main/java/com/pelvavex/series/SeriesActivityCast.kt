/*
 * Looks up a series on TMDB from a free-form title and pushes what it finds into the series
 * screen. The title is normalised and searched, and an empty result triggers one retry with a
 * shortened title. The first hit then drives up to three follow-ups: a backdrop image, a credits
 * request for the cast list and, when a trailer button is given, a videos request for a YouTube
 * link. HTTP calls block the caller's dispatcher, while each view update switches to
 * Dispatchers.Main. A failed first search hides the cast section, and any exception shows it
 * empty.
 */
package com.pelvavex.series

import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

    // --- MÉTHODES CAST & TMDB ---
    internal suspend fun SeriesActivity.fetchCastFromTMDB(title: String, tmdbApiKey: String, btnTrailer: LinearLayout?, ivRealBackdrop: ImageView, layoutCastSection: LinearLayout, recyclerCast: RecyclerView) {
    try {
        // The steps below each strip release noise from the title, for example "⭐ The Office 1080p
        // MULTI" becomes "The Office".
        var cleanT = title.replace("⭐", "").trim()
        // Drops only one leading bracketed or parenthesised tag.
        cleanT = cleanT.replace(Regex("^(\\[.*?\\]|\\(.*?\\))\\s*"), "").trim()
        // Removes standalone years from 1900 to 2099, so a year inside a title is lost too.
        cleanT = cleanT.replace(Regex("\\b(19|20)\\d{2}\\b"), "").trim()
        cleanT = cleanT.replace(Regex("\\(\\d{4}\\)"), "").trim()
        cleanT = cleanT.replace(Regex("\\[\\d{4}\\]"), "").trim()
        // Quality and edition tags are matched case-insensitively as whole words.
        cleanT = cleanT.replace(Regex("(?i)\\b(fhd|hd|4k|1080p|720p|1080|720|x264|x265|hevc|h265|blu-ray|bluray|3d|extended|uncut|remastered|imax|director'?s cut|cam|hdrip|brrip|dvdrip)\\b"), "").trim()
        cleanT = cleanT.replace(Regex("(?i)\\b(vf|vostfr|multi|vff|vfi|truefrench|french|ar|en)\\b"), "").trim()
        // Separators become spaces, and the next step collapses repeated spaces.
        cleanT = cleanT.replace(Regex("(?i)( - | \\| |\\_|- )"), " ").trim()
        cleanT = cleanT.replace(Regex("\\s+"), " ").trim()
        
        val savedLang = Locale.getDefault().language
        val deviceCountry = Locale.getDefault().country
        // Builds a tag such as "fr-FR" from the device locale, and every request below reuses it.
        val lang = "$savedLang-$deviceCountry"
        
        // URL-encodes the title so spaces and accents survive in the query string.
        val encodedQuery = java.net.URLEncoder.encode(cleanT, "UTF-8")
        val searchUrl = "https://api.themoviedb.org/3/search/tv?api_key=$tmdbApiKey&query=$encodedQuery&language=$lang"
        
        // The call blocks until the response arrives, so it must not run on the main thread.
        val response = SeriesActivity.sharedClient.newCall(Request.Builder().url(searchUrl).build()).execute()
        
        if (response.isSuccessful) {
            // An empty body makes JSONObject throw, which lands in the catch block below.
            val json = org.json.JSONObject(response.body?.string() ?: "") 
            var searchResults = json.optJSONArray("results")
            // Runs only when the full title found nothing.
            if (searchResults == null || searchResults.length() == 0) {
                val shortTitlePattern = Pattern.compile("[:\\-]")
                val splitParts = cleanT.split(shortTitlePattern)
                var shortTitle = splitParts[0].trim()
                // The shortened title is the text before the first ':' or '-', minus a trailing
                // one- or two-digit number, for example "Doctor Who 12: Specials" gives "Doctor
                // Who".
                shortTitle = shortTitle.replace(Regex("(?i)\\b\\d{1,2}\\b$"), "").trim()
                
                // Skips the retry when shortening changed nothing, which avoids a second identical
                // request.
                if (shortTitle.isNotEmpty() && shortTitle != cleanT) {
                    val shortEncoded = java.net.URLEncoder.encode(shortTitle, "UTF-8")
                    val shortUrl = "https://api.themoviedb.org/3/search/tv?api_key=$tmdbApiKey&query=$shortEncoded&language=$lang"
                    val shortResp = SeriesActivity.sharedClient.newCall(Request.Builder().url(shortUrl).build()).execute()
                    // An unsuccessful retry leaves the empty results in place, so no UI call
                    // follows.
                    if (shortResp.isSuccessful) {
                        val jsonShort = org.json.JSONObject(shortResp.body?.string() ?: "")
                        searchResults = jsonShort.optJSONArray("results")
                    } else shortResp.close()
                }
            }

            if (searchResults != null && searchResults.length() > 0) {
                // Only the top-ranked result is used.
                val firstResult = searchResults.getJSONObject(0)
                val tvId = firstResult.optInt("id", 0)
                
                val backdropPath = firstResult.optString("backdrop_path", "")
                // Checks for a literal "null" text as well as an absent value before building the
                // image URL.
                if (backdropPath.isNotEmpty() && backdropPath != "null") {
                    val backdropUrl = "https://image.tmdb.org/t/p/w1280$backdropPath"
                    withContext(Dispatchers.Main) {
                        loadBackdrop(this, this@fetchCastFromTMDB, ivRealBackdrop, backdropUrl)
                    }
                }

                // An id of 0 is the default from optInt, meaning the result had no usable id, so
                // credits and videos are skipped.
                if (tvId != 0) {
                    val creditsUrl = "https://api.themoviedb.org/3/tv/$tvId/credits?api_key=$tmdbApiKey&language=$lang"
                    val creditsResponse = SeriesActivity.sharedClient.newCall(Request.Builder().url(creditsUrl).build()).execute()
                    
                    if (creditsResponse.isSuccessful) {
                        val creditsJson = org.json.JSONObject(creditsResponse.body?.string() ?: "")
                        val castArray = creditsJson.optJSONArray("cast")
                        val castList = ArrayList<CastMember>()
                        if (castArray != null) {
                            // Caps the cast at the first 15 entries in API order.
                            val limit = Math.min(castArray.length(), 15)
                            for (i in 0 until limit) {
                                val actor = castArray.getJSONObject(i)
                                castList.add(CastMember(actor.optString("name", ""), actor.optString("profile_path", "")))
                            }
                        }
                        // The list is shown even when empty, for example when the response had no
                        // cast array.
                        withContext(Dispatchers.Main) {
                            showCastList(this, this@fetchCastFromTMDB, layoutCastSection, castList, recyclerCast)
                        }
                    } else creditsResponse.close()

                    // The videos request is made only when a trailer button exists to reveal.
                    if (btnTrailer != null) {
                        val videosUrl = "https://api.themoviedb.org/3/tv/$tvId/videos?api_key=$tmdbApiKey&language=$lang"
                        val videosResponse = SeriesActivity.sharedClient.newCall(Request.Builder().url(videosUrl).build()).execute()
                        if (videosResponse.isSuccessful) {
                            val videosJson = org.json.JSONObject(videosResponse.body?.string() ?: "")
                            val resultsArr = videosJson.optJSONArray("results")
                            var trailerKey = ""
                            if (resultsArr != null) {
                                for (i in 0 until resultsArr.length()) {
                                    val v = resultsArr.getJSONObject(i)
                                    // The first pass prefers a YouTube entry of type Trailer.
                                    if (v.optString("site", "").equals("YouTube", ignoreCase = true) && v.optString("type", "").equals("Trailer", ignoreCase = true)) {
                                        trailerKey = v.optString("key", ""); break
                                    }
                                }
                                // The fallback accepts any YouTube video, such as a teaser, when
                                // no trailer was found.
                                if (trailerKey.isEmpty() && resultsArr.length() > 0) {
                                    for (i in 0 until resultsArr.length()) {
                                        val v = resultsArr.getJSONObject(i)
                                        if (v.optString("site", "").equals("YouTube", ignoreCase = true)) { trailerKey = v.optString("key", ""); break }
                                    }
                                }
                            }
                            if (trailerKey.isNotEmpty()) {
                                val finalUrl = "https://www.youtube.com/watch?v=$trailerKey"
                                withContext(Dispatchers.Main) {
                                    showTrailerButton(this@fetchCastFromTMDB, btnTrailer, finalUrl)
                                }
                            }
                        } else videosResponse.close()
                    }
                }
            }
        } else {
            // The body is closed explicitly because it is never read on this path.
            response.close()
            withContext(Dispatchers.Main) { hideCastSection(layoutCastSection, recyclerCast) }
        }
    } catch (e: Exception) { 
        e.printStackTrace() 
        // Any failure from parsing or networking ends here, even if backdrop or cast were already
        // shown.
        withContext(Dispatchers.Main) { showEmptyCastSection(this, this@fetchCastFromTMDB, layoutCastSection, recyclerCast) }
    }
    }
