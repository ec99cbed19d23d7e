/*
 * Queries a player_api.php endpoint for one category's streams and turns the JSON array it returns
 * into PlaylistItemTemp entries. Credentials parsed from the M3U URL supply the base URL, user and
 * password for both the request and each item's play URL. The body is read incrementally with
 * JsonReader, and the outcome goes to onResult on the main dispatcher: the list on success, null
 * on HTTP failure, a non-array body or any exception.
 */
package com.pelvavex.settings

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun fetchStreamsForCategoryFromUrl(
    m3uUrl: String,
    action: String,
    categoryId: String,
    context: Context,
    onResult: (List<PlaylistItemTemp>?) -> Unit
) {
    try {
        // When no credentials can be extracted, the function returns here without ever invoking
        // onResult.
        val creds = M3UParser.extractCredentials(m3uUrl) ?: return
        val baseUrl = creds.first
        val username = creds.second
        val password = creds.third

        val apiUrl = "$baseUrl/player_api.php?username=$username&password=$password&action=$action&category_id=$categoryId"

        val client = M3UParser.getPrivacyEnabledHttpClient(context)
        val request = Request.Builder()
            .url(apiUrl)
            .header("User-Agent", "TVPlusPro")
            .build()

        // execute() is synchronous, so this call blocks on whatever dispatcher the caller runs
        // this function on; use closes the response on every exit path.
        client.newCall(request).execute().use { response ->
            val body = response.body
            // return@use only leaves this block, so control falls through to the null callback at
            // the end.
            if (!response.isSuccessful || body == null) return@use

            // ✅ STREAM PARSE WITH JSONREADER
            val reader = JsonReader(InputStreamReader(body.byteStream(), Charsets.UTF_8))
            val list = mutableListOf<PlaylistItemTemp>()

            // A non-array body, such as an error object, is skipped and reported as null rather
            // than parsed.
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue()
                reader.close()
                return@use
            }

            reader.beginArray()

            while (reader.hasNext()) {
                reader.beginObject()

                var streamId = ""
                var name = ""
                var logo = ""
                // Defaults are reset per object, so a missing container_extension yields mp4 and a
                // missing id leaves the item to be dropped.
                var ext = "mp4"

                while (reader.hasNext()) {
                    when (reader.nextName()) {

                        "stream_id", "series_id" -> {
                            // stream_id and series_id share this variable, so if an object has
                            // both, the one appearing later wins; a fractional or out-of-range
                            // number makes nextInt throw, which aborts the whole list into
                            // onResult(null).
                            streamId = when (reader.peek()) {
                                JsonToken.NUMBER -> reader.nextInt().toString()
                                JsonToken.NULL -> {
                                    reader.skipValue()
                                    ""
                                }
                                else -> reader.nextString()
                            }
                        }

                        "name", "title" -> {
                            name = if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue()
                                ""
                            } else {
                                reader.nextString()
                            }
                        }

                        "stream_icon", "cover" -> {
                            logo = if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue()
                                ""
                            } else {
                                reader.nextString()
                            }
                        }

                        "container_extension" -> {
                            // An explicit JSON null falls back to mp4 too, matching the absent-key
                            // default.
                            ext = if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue()
                                "mp4"
                            } else {
                                reader.nextString()
                            }
                        }

                        else -> reader.skipValue()
                    }
                }

                reader.endObject()

                // Objects without a usable id are silently omitted, even if they carry a name.
                if (streamId.isNotEmpty()) {
                    val url = when (action) {
                        "get_series" ->{ streamId}
                        "get_live_streams" -> "$baseUrl/$username/$password/$streamId"
                        "get_vod_streams" -> "$baseUrl/movie/$username/$password/$streamId.$ext"
                        else -> "$baseUrl/$username/$password/$streamId"
                    }

                    list.add(
                        PlaylistItemTemp(
                            name = name,
                            url = url,
                            logo = logo
                        )
                    )
                }
            }

            reader.endArray()
            reader.close()

            // The callback is switched to the main dispatcher, whatever thread did the parsing.
            withContext(Dispatchers.Main) {
                onResult(list)
            }

            // This return exits the whole function from inside the inline use block, so the
            // trailing null callback is skipped on success.
            return
        }

    } catch (e: Exception) {
        // ❌ NO CRASH
    }

    // Reached after a failed response, a missing body, a non-array body or any caught exception.
    withContext(Dispatchers.Main) {
        onResult(null)
    }
}
