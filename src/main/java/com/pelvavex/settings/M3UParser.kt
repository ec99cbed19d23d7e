/*
 * Imports IPTV playlist data from Xtream-style servers and M3U attribute lines into a SQLCipher
 * database, and builds the HTTP clients used for these requests. fetchAndInsertAllXtreamDataSafe
 * calls six player_api actions in a fixed order and streams each JSON array straight into the
 * channels table through one reused insert statement. It applies per-playlist hidden lists and
 * custom names kept in SharedPreferences, and reports progress values that only ever rise. The
 * entry points for category streams, series episodes and full playlist parsing send any URL
 * containing "demo" to demo handlers on the main dispatcher and everything else to IO coroutines.
 */
package com.pelvavex.settings

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.sqlcipher.database.SQLiteDatabase
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.dnsoverhttps.DnsOverHttps
import org.json.JSONArray

/**
 * Apart from the two lazily built HTTP clients, the object keeps no state between calls.
 */
object M3UParser {

    /**
     * Built on the first call made while privacy mode is on, then reused for every later
     * privacy-mode call.
     */
    private var secureClient: OkHttpClient? = null
    private var standardClient: OkHttpClient? = null

    fun extractAttribute(line: String, vararg keys: String): String {
        for (key in keys) {
            val searchKey = "$key="
            val keyIndex = line.indexOf(searchKey, ignoreCase = true)
            if (keyIndex != -1) {
                var startIndex = keyIndex + searchKey.length
                if (startIndex < line.length) {
                    val quote = line[startIndex]
                    // A quoted value runs to the next matching quote. If there is no closing
                    // quote, the loop moves on to the next key.
                    if (quote == '"' || quote == '\'') {
                        startIndex++
                        val endIndex = line.indexOf(quote, startIndex)
                        if (endIndex != -1) return sanitizeLogoUrl(line.substring(startIndex, endIndex))
                    } else {
                        var endIndex = startIndex
                        // An unquoted value stops at the first space, the first comma or the end
                        // of the line, so tvg-id=abc,Name yields "abc".
                        while (endIndex < line.length && line[endIndex] != ' ' && line[endIndex] != ',') {
                            endIndex++
                        }
                        return sanitizeLogoUrl(line.substring(startIndex, endIndex))
                    }
                }
            }
        }
        // Returned when no key matches, or when a key sits at the very end of the line with
        // nothing after it.
        return ""
    }

    /**
     * Only spaces are percent-encoded. A null or blank input becomes "".
     */
    private fun sanitizeLogoUrl(url: String?): String {
        if (url.isNullOrBlank()) return ""
        return url.trim().replace(" ", "%20")
    }

    fun extractCredentials(urlStr: String): Triple<String, String, String>? {
        try {
            if (urlStr.contains("get.php")) {
                val url = URL(urlStr)
                // The port is added only when the URL states one explicitly, so the default port
                // leaves the base as scheme and host alone.
                val baseUrl = "${url.protocol}://${url.host}${if (url.port != -1) ":${url.port}" else ""}"
                var username = ""
                var password = ""
                url.query?.split("&")?.forEach { pair ->
                    val parts = pair.split("=")
                    // A pair must split into exactly two parts, so a value that contains '=' is
                    // ignored. If a key repeats, the last occurrence wins.
                    if (parts.size == 2) {
                        if (parts[0].lowercase() == "username") username = parts[1]
                        if (parts[0].lowercase() == "password") password = parts[1]
                    }
                }
                if (username.isNotEmpty() && password.isNotEmpty()) {
                    return Triple(baseUrl, username, password)
                }
            }
        } catch (ignored: Exception) {
        }
        return null
    }

    fun fetchAndInsertAllXtreamDataSafe(
        context: Context, 
        host: String, 
        user: String, 
        pass: String, 
        db: SQLiteDatabase,
        client: OkHttpClient, 
        playlistId: String, 
        sortOrders: HashMap<String, Long>, 
        onProgress: (Int) -> Unit
    ): Int {
        // safeCounter counts the inserted rows of all six actions, categories included.
        // safeProgress is the progress reached by the current action. maxReportedProgress is the
        // highest value already sent to onProgress.
        var safeCounter = 0
        var safeProgress = 0
        var maxReportedProgress = 0
        
        // Each playlist has its own preference files, so hidden lists and renames never carry over
        // between playlists.
        val prefs = context.getSharedPreferences("TVPLUSPRO_SETTINGS_$playlistId", Context.MODE_PRIVATE)
        val hiddenChannels = parseHiddenList(prefs.getString("HIDDEN_CHANNELS", "[]"))
        val hiddenMovies = parseHiddenList(prefs.getString("HIDDEN_MOVIES", "[]"))
        val hiddenSeries = parseHiddenList(prefs.getString("HIDDEN_SERIES", "[]"))
        
        // The .all maps are snapshots read once. Custom names are stored under keys of the form
        // "NAME_<id>".
        val namePrefs = context.getSharedPreferences("TVPLUSPRO_NAMES_$playlistId", Context.MODE_PRIVATE).all
        val moviePrefs = context.getSharedPreferences("TVPLUSPRO_NAMES_MOVIES_$playlistId", Context.MODE_PRIVATE).all
        val seriesPrefs = context.getSharedPreferences("TVPLUSPRO_NAMES_SERIES_$playlistId", Context.MODE_PRIVATE).all

        // A single compiled statement serves every row of all six actions. It is cleared and
        // rebound for each row and closed once, after the last action.
        val insertStmt = db.compileStatement(
            "INSERT INTO channels (name, url, logo, category, type, playlist_id, is_hidden, custom_name, sort_order) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
        )

        // Only forwards progress values that are higher than the last one reported
        fun reportProgress(newProgress: Int) {
            if (newProgress > maxReportedProgress) {
                maxReportedProgress = newProgress
                CoroutineScope(Dispatchers.Main).launch { onProgress(newProgress) }
            }
        }

        // This first value tells the caller that work has started before any network call returns.
        reportProgress(2)

        // Fetches one action and inserts its rows. When it ends, progress is set to limitStart
        // whether the action succeeded or failed. The HTTP call blocks, so the whole import must
        // run off the main thread.
        fun processItems(action: String, type: String, isCategory: Boolean, limitStart: Int) {
            try {
                // Paths are appended after a slash, so host should be a scheme plus host (and
                // optional port) with no trailing slash, in the form extractCredentials builds.
                val req = Request.Builder()
                    .url("$host/player_api.php?username=$user&password=$pass&action=$action")
                    .header("User-Agent", "TVPlusPro")
                    .build()
                val response = client.newCall(req).execute()

                response.use { innerResp ->
                    val responseBody = innerResp.body
                    if (innerResp.isSuccessful && responseBody != null) {
                        val reader = JsonReader(InputStreamReader(responseBody.byteStream(), "UTF-8"))
                        var localItemsInserted = 0

                        // Only a top-level array is imported. Any other JSON, such as an error
                        // object, is skipped at the else branch.
                        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                            reader.beginArray()

                            db.beginTransaction()
                            try {
                                while (reader.hasNext()) {
                                    reader.beginObject()
                                    var name = ""
                                    var streamId = ""
                                    var catId = ""
                                    var logo = ""
                                    var extension = ""
                                    
                                    // "name", "title" and "category_name" all set the name, so the
                                    // last of them in the object wins. The same goes for
                                    // "stream_id" and "series_id".
                                    while (reader.hasNext()) {
                                        val key = reader.nextName()
                                        // A null value is skipped and leaves its field at "".
                                        if (reader.peek() != JsonToken.NULL) {
                                            when (key) {
                                                "name", "title", "category_name" -> name = reader.nextString()
                                                "stream_id" -> streamId = if(reader.peek() == JsonToken.NUMBER) reader.nextInt().toString() else reader.nextString()
                                                "series_id" -> streamId = if(reader.peek() == JsonToken.NUMBER) reader.nextInt().toString() else reader.nextString()
                                                "category_id" -> {
                                                    catId = if(reader.peek() == JsonToken.NUMBER) reader.nextInt().toString() else reader.nextString()
                                                    // Category rows have no stream id, so the category
                                                    // id is used as their id and, later, as their url
                                                    // column.
                                                    if (isCategory) streamId = catId
                                                }
                                                "stream_icon", "cover", "icon" -> {
                                                    // A logo that is not a string, such as a number or
                                                    // an object, is discarded and stored as "".
                                                    logo = if(reader.peek() == JsonToken.STRING) reader.nextString() else { reader.skipValue(); "" }
                                                }
                                                "container_extension" -> extension = reader.nextString()
                                                else -> reader.skipValue()
                                            }
                                        } else {
                                            reader.skipValue()
                                        }
                                    }
                                    reader.endObject()

                                    // An item missing either an id or a name is dropped without
                                    // being counted.
                                    if (streamId.isNotEmpty() && name.isNotEmpty()) {
                                        insertStmt.clearBindings()
                                        insertStmt.bindString(1, name)
                                        
                                        var isHidden = 0L
                                        var customName: String? = null
                                        
                                        if (!isCategory) {
                                            // A numeric id such as "123" becomes 123. A
                                            // non-numeric id falls back to its hash code, which
                                            // must match how the hidden lists store that item.
                                            val idInt = streamId.toIntOrNull() ?: streamId.hashCode()
                                            if (type == "movie") {
                                                if (hiddenMovies.contains(idInt)) isHidden = 1L
                                            } else if (type == "series") {
                                                if (hiddenSeries.contains(idInt)) isHidden = 1L
                                            } else {
                                                if (hiddenChannels.contains(idInt)) isHidden = 1L
                                            }
                                            
                                            val prefsMap = when(type) {
                                                "movie" -> moviePrefs
                                                "series" -> seriesPrefs
                                                else -> namePrefs
                                            }
                                            // The lookup uses the same integer id as the hidden
                                            // check, for example "NAME_123". A value that is not a
                                            // string counts as no custom name.
                                            customName = prefsMap["NAME_$idInt"] as? String
                                        }

                                        // Category rows store the category id as url, an empty
                                        // logo, the media type as category and "<type>_category"
                                        // as type. They never get a hidden flag or a custom name.
                                        if (isCategory) {
                                            insertStmt.bindString(2, streamId)
                                            insertStmt.bindString(3, "")
                                            insertStmt.bindString(4, type)
                                            insertStmt.bindString(5, "${type}_category")
                                        } else {
                                            // Series rows keep the bare series id as their url
                                            streamId = when (type) {
                                                "movie" -> {
                                                    // A movie without an extension defaults to mp4, so
                                                    // id 42 becomes "$host/movie/$user/$pass/42.mp4".
                                                    if (extension.isEmpty()) extension = "mp4"
                                                    "$host/movie/$user/$pass/$streamId.$extension"
                                                }
                                                "series" -> streamId
                                                else -> "$host/$user/$pass/$streamId"
                                            }
                                            insertStmt.bindString(2, streamId)
                                            insertStmt.bindString(3, logo)
                                            insertStmt.bindString(4, catId) 
                                            insertStmt.bindString(5, type)
                                        }
                                        
                                        insertStmt.bindString(6, playlistId)
                                        insertStmt.bindLong(7, isHidden)
                                        if (customName != null) insertStmt.bindString(8, customName) else insertStmt.bindNull(8)
                                        
                                        // The lookup uses the rewritten streamId. A live stream 7
                                        // is looked up as "$host/$user/$pass/7", a movie by its
                                        // full URL, and series and categories by their bare id.
                                        // Any miss gets order 0.
                                        val order = sortOrders[streamId] ?: 0L
                                        insertStmt.bindLong(9, order)
                                        
                                        insertStmt.executeInsert()

                                        safeCounter++
                                        localItemsInserted++

                                        if (localItemsInserted % 500 == 0 && safeProgress < limitStart) {
                                            // Progress rises by one for every 500 rows but never
                                            // reaches limitStart while inserting. For example,
                                            // live streams start at 10 after the categories, and
                                            // 3000 rows lift progress to 16 before the jump to 45.
                                            safeProgress++
                                            reportProgress(safeProgress)
                                        }
                                        
                                        // Commit in batches to keep transactions small
                                        if (localItemsInserted % 800 == 0) {
                                            // Committing every 800 rows of an action means an
                                            // error keeps the earlier batches and loses only the
                                            // rows since the last commit.
                                            db.setTransactionSuccessful()
                                            db.endTransaction()
                                            db.beginTransaction()
                                        }
                                    }
                                }
                                // Marks the final partial batch for commit. Without this line, the
                                // finally block would roll it back.
                                db.setTransactionSuccessful()
                            } catch (e: Exception) {
                                // The rows since the last 800-row commit are rolled back below, so
                                // they leave the count too.
                                safeCounter -= localItemsInserted % 800
                                throw e
                            } finally {
                                // endTransaction commits if the transaction was marked successful
                                // and rolls back otherwise.
                                if (db.inTransaction()) db.endTransaction()
                            }
                            reader.endArray()
                        } else {
                            reader.skipValue()
                        }
                        // Closing the reader also closes the response stream.
                        reader.close()
                    }
                }
            } catch (e: Exception) {
                // A failed action is only logged. The remaining actions still run, and the
                // returned count covers the rows that were saved.
                Log.e("M3UParser", "Bulk fetch error ($action): ${e.message}")
            }
            
            // Progress then jumps to the value that closes this step, even after a failed or empty
            // response, so the progress bar still moves forward.
            safeProgress = limitStart
            reportProgress(limitStart)
        }

        // Categories load before streams, and the limitStart values are the progress points that
        // close each step: 5, 8 and 10 here, then 45, 80 and 99.
        processItems("get_live_categories", "live", true, 5)
        processItems("get_vod_categories", "movie", true, 8)
        processItems("get_series_categories", "series", true, 10)

        processItems("get_live_streams", "live", false, 45)
        processItems("get_vod_streams", "movie", false, 80)
        processItems("get_series", "series", false, 99)

        insertStmt.close()
        // The total includes category rows and every row committed before any error.
        return safeCounter
    }

    @Throws(UnknownHostException::class)
    fun getPrivacyEnabledHttpClient(context: Context): OkHttpClient {
        // The preference is read on every call, so switching privacy mode takes effect on the next
        // call without rebuilding the cached clients.
        val isEnabled = context.getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
            .getString("PRIVACY_MODE_ENABLED", "no") == "yes"

        if (isEnabled) {
            if (secureClient == null) {
                val baseClient = OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build()

                // Host names are resolved through DNS over HTTPS at the cloudflare-dns.com
                // endpoint. The bootstrap addresses let the resolver reach that endpoint without a
                // system DNS lookup.
                val dns = DnsOverHttps.Builder().client(baseClient)
                    .url("https://cloudflare-dns.com/dns-query".toHttpUrl())
                    .bootstrapDnsHosts(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("1.0.0.1"))
                    .build()

                // newBuilder keeps the timeouts of baseClient and changes only the DNS resolver.
                secureClient = baseClient.newBuilder().dns(dns).build()
            }
            return secureClient!!
        } else {
            if (standardClient == null) {
                standardClient = OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build()
            }
            return standardClient!!
        }
    }

    fun parseHiddenList(jsonString: String?): HashSet<Int> {
        val set = HashSet<Int>()
        // Null, empty and "[]" inputs return an empty set without parsing.
        if (jsonString.isNullOrEmpty() || jsonString == "[]") return set
        try {
            val jsonArray = JSONArray(jsonString)
            for (i in 0 until jsonArray.length()) {
                // An element that is not a number throws, and the catch keeps only the ids added
                // before that element.
                set.add(jsonArray.getInt(i))
            }
        } catch (ignored: Exception) {}
        return set
    }

    fun fetchStreamsForCategory(context: Context, m3uUrl: String, categoryId: String, actionType: String, onResult: (List<PlaylistItemTemp>?) -> Unit) {
        // Any URL containing "demo" takes the demo path. The exact match is already covered by
        // contains.
        if (m3uUrl == "demo://playlist" || m3uUrl.contains("demo")) {
            CoroutineScope(Dispatchers.Main).launch { demoStreams(context, actionType, onResult) }
        } else {
            // Network work runs on the IO dispatcher. onResult is passed through, so the fetch
            // function decides when and where it is called.
            CoroutineScope(Dispatchers.IO).launch { fetchStreamsForCategoryFromUrl(m3uUrl, actionType, categoryId, context, onResult) }
        }
    }

    fun getSeriesEpisodes(context: Context, m3uUrl: String, seriesId: String, onResult: (List<EpisodeItem>?) -> Unit) {
        if (m3uUrl == "demo://playlist" || m3uUrl.contains("demo")) {
            CoroutineScope(Dispatchers.Main).launch { getSeriesEpisodesDemo(context, onResult) }
        } else {
            CoroutineScope(Dispatchers.IO).launch { fetchSeriesEpisodes(m3uUrl, seriesId, context, onResult) }
        }
    }

    fun parseAndSave(context: Context, m3uUrl: String, onProgress: (Int) -> Unit, onComplete: (Boolean, Int, String?) -> Unit) {
        if (m3uUrl == "http://demo.url/live" || m3uUrl.contains("demo") || m3uUrl == "demo://playlist") {
            // Demo playlists import nothing. They only report the initial and final progress steps
            // and then completion.
            CoroutineScope(Dispatchers.Main).launch { reportInitialProgress(onProgress); reportParseComplete(onProgress, onComplete) }
        } else {
            CoroutineScope(Dispatchers.IO).launch { ParseAndSaveTask(context, m3uUrl, onProgress, onComplete).run() }
        }
    }

    fun parseAndSaveSync(context: Context, m3uUrl: String, onProgress: (Int) -> Unit, onComplete: (Boolean, Int, String?) -> Unit) {
        // Delegates to parseAndSave, which launches a coroutine, so this call returns before
        // parsing finishes.
        parseAndSave(context, m3uUrl, onProgress, onComplete)
    }
}
