/*
 * Fetches and parses the episode list for one series. Server base URL and credentials come from
 * the playlist URL, and the request goes to the server's player_api.php endpoint. The JSON
 * response is streamed into EpisodeItem entries, each holding a season name, a title and a
 * playable URL. Network and parsing run on the IO dispatcher, and results go to onResult on the
 * Main dispatcher. The callback gets the list on success, or null on a non-success response, a
 * non-object root or any exception.
 */
package com.pelvavex.settings

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun fetchSeriesEpisodes(
    m3uUrl: String,
    seriesId: String,
    context: Context,
    onResult: (List<EpisodeItem>?) -> Unit
) = withContext(Dispatchers.IO) {
    try {
        // If no credentials can be extracted, the function returns without calling onResult at
        // all, so callers get no null signal in that case.
        val creds = M3UParser.extractCredentials(m3uUrl) ?: return@withContext
        val (baseUrl, username, password) = creds
        
        val apiUrl = "$baseUrl/player_api.php?username=$username&password=$password&action=get_series_info&series_id=$seriesId"
        val client = M3UParser.getPrivacyEnabledHttpClient(context)
        val request = Request.Builder().url(apiUrl).header("User-Agent", "TVPlusPro").build()
        
        var episodes: MutableList<EpisodeItem>? = null

        // use closes the response on every exit path, including the return after results are
        // delivered.
        client.newCall(request).execute().use { response ->
            val body = response.body
            if (response.isSuccessful && body != null) {
                JsonReader(InputStreamReader(body.byteStream(), "UTF-8")).use { reader ->
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue(); return@use
                    }
                    reader.beginObject()
                    // The list is created only after the root is confirmed to be an object. So an
                    // empty list means the response parsed but held no usable episodes, while null
                    // means nothing was parsed.
                    episodes = mutableListOf()
                    // "episodes" maps each season name to an array of episode objects
                    while (reader.hasNext()) {
                        val rootName = reader.nextName()
                        // Only the object form of episodes is walked. Any other shape is skipped
                        // and leaves the list empty.
                        if (rootName == "episodes" && reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject()
                            while (reader.hasNext()) {
                                val seasonNum = reader.nextName()
                                // A season whose value is not an array is skipped whole.
                                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                    reader.beginArray()
                                    while (reader.hasNext()) {
                                        reader.beginObject()
                                        // These defaults are reset for each episode object, so
                                        // values never carry over from the previous one.
                                        var id = ""
                                        var title = ""
                                        var ext = "mp4"
                                        while (reader.hasNext()) {
                                            when (reader.nextName()) {
                                                "id" -> if (reader.peek() == JsonToken.NUMBER) {
                                                    // Numeric ids are read as Long and written as
                                                    // decimal text, so numeric and string ids build the
                                                    // same URL. A null id becomes empty, and the episode
                                                    // is dropped below.
                                                    id = reader.nextLong().toString()
                                                } else if (reader.peek() == JsonToken.NULL) {
                                                    reader.skipValue()
                                                    id = ""
                                                } else {
                                                    id = reader.nextString()
                                                }
                                                "title" -> if (reader.peek() != JsonToken.NULL) {
                                                    title = reader.nextString()
                                                } else {
                                                    reader.skipValue()
                                                    title = ""
                                                }
                                                "container_extension" -> if (reader.peek() != JsonToken.NULL) {
                                                    ext = reader.nextString()
                                                } else {
                                                    reader.skipValue()
                                                    ext = "mp4"
                                                }
                                                else -> reader.skipValue()
                                            }
                                        }
                                        reader.endObject()
                                        // Episodes without an id are silently left out, since no
                                        // stream URL can be built for them.
                                        if (id.isNotEmpty()) {
                                            // For example, season "1" with
                                            // {"id":123,"title":"Pilot"} and no extension gives
                                            // base/series/user/pass/123.mp4.
                                            val streamUrl = "$baseUrl/series/$username/$password/$id.$ext"
                                            // The non-null assertion holds because the list was
                                            // assigned before the root loop began.
                                            episodes!!.add(EpisodeItem(seasonNum, title, streamUrl))
                                        }
                                    }
                                    reader.endArray()
                                } else {
                                    reader.skipValue()
                                }
                            }
                            reader.endObject()
                        } else {
                            reader.skipValue()
                        }
                    }
                    reader.endObject()
                }
                // The var is copied into a val so the Main-dispatcher lambda gets a stable value.
                val capturedEpisodes = episodes
                withContext(Dispatchers.Main) { onResult(capturedEpisodes) }
                return@withContext
            }
        }
        // This is reached when the response is not successful or has no body.
        withContext(Dispatchers.Main) { onResult(null) }
    } catch (e: Exception) {
        // Malformed JSON also lands here, including an array element that is not an object
        // (beginObject throws), and it is reported as null.
        withContext(Dispatchers.Main) { onResult(null) }
    }
}
