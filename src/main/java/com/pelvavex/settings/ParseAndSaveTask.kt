/*
 * Refreshes one playlist's channel rows in a SQLCipher database, then stores per-type and
 * per-category channel counts in shared preferences. run resolves the playlist id, remembers
 * favorite sort orders and the highest existing row id, then takes one of two paths. If M3UParser
 * finds credentials in the URL, it fetches and inserts the data itself. Otherwise the M3U text is
 * downloaded to a cache file and streamed line by line into batched inserts. Old rows are removed
 * only after new data has arrived, and the outcome always reaches onComplete on the main
 * dispatcher.
 */
package com.pelvavex.settings

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.util.HashMap
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response

/**
 * All working state lives in locals of run, so the instance keeps only the context, the URL and
 * the two callbacks.
 */
internal class ParseAndSaveTask(
    private val context: Context,
    private val m3uUrl: String,
    private val onProgress: (Int) -> Unit,
    private val onComplete: (success: Boolean, totalChannels: Int, errorMessage: String) -> Unit
) {

    suspend fun run() {
        // Declared outside the try so the outer catch can close it when opening or any later step
        // fails.
        var db: net.sqlcipher.database.SQLiteDatabase? = null
        try {
            val dbHelper = DatabaseHelper(context)
            db = dbHelper.getWritableDatabase(DatabaseHelper.DB_PASSWORD)
            val identityPrefs = context.getSharedPreferences(
                "TVPLUSPRO_IDENTITY_PREFS",
                Context.MODE_PRIVATE
            )
            // A saved id wins over the URL. With none saved, the id is the URL's hashCode as a
            // decimal string, possibly negative, and an empty URL gives "default". The id scopes
            // the channel rows and every per-playlist preferences file below.
            val savedPlaylistId = identityPrefs.getString("SAVED_PLAYLIST_ID", "") ?: ""
            val currentPlaylistId: String
            if (savedPlaylistId.isNotEmpty()) {
                currentPlaylistId = savedPlaylistId
            } else {
                currentPlaylistId = if (m3uUrl.isNotEmpty()) m3uUrl.hashCode().toString() else "default"
            }

            // With synchronous OFF, commits do not wait for the disk to flush, which speeds up the
            // many batch commits below.
            db.rawQuery("PRAGMA synchronous = OFF;", null).close()
            db.rawQuery("PRAGMA temp_store = DEFAULT;", null).close()

            // Maps a channel URL to its positive sort_order so favorites survive a re-import. If
            // two old rows share a URL, the later one read wins. A failed query leaves the map
            // empty and the import goes on without favorites.
            val existingFavorites = HashMap<String, Long>()

            try {
                val favCursor = db.rawQuery(
                    "SELECT url, sort_order FROM channels WHERE playlist_id = ? AND sort_order > 0",
                    kotlin.arrayOf(currentPlaylistId)
                )
                while (favCursor.moveToNext()) {
                    val u = favCursor.getString(0)
                    val order = favCursor.getLong(1)
                    if (u != null) existingFavorites.put(u, order)
                }
                favCursor.close()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            // The playlist's old rows (ids up to this one) are deleted only once the server has
            // answered with new ones, so an unreachable server or an error leaves them in place.
            val lastOldRowId = db.rawQuery("SELECT IFNULL(MAX(id), 0) FROM channels", null).use { it.moveToFirst(); it.getLong(0) }

            var totalChannelsAdded = 0

            val creds = M3UParser.extractCredentials(m3uUrl)

            val client = M3UParser.getPrivacyEnabledHttpClient(context)

            // On this path M3UParser fetches, inserts and reports progress itself and returns the
            // number of rows added. The temp file, hidden lists and custom names below are not
            // used.
            if (creds != null) {
                totalChannelsAdded =
                    M3UParser.fetchAndInsertAllXtreamDataSafe(
                        context,
                        creds.first,
                        creds.second,
                        creds.third,
                        db,
                        client,
                        currentPlaylistId,
                        existingFavorites,
                        onProgress
                    )
                // Zero added leaves the old rows untouched, so an empty answer does not wipe the
                // playlist.
                if (totalChannelsAdded > 0) db.execSQL("DELETE FROM channels WHERE playlist_id = ? AND id <= ?", kotlin.arrayOf<Any>(currentPlaylistId, lastOldRowId))

            } else {
                // The body is saved to disk before parsing, and the finally block deletes it
                // whether or not the import succeeds.
                val tempFile = File(context.cacheDir, "temp_playlist.m3u")
                // Compiled once and rebound for every URL line. The nine placeholders follow the
                // column list, and the bind indexes below rely on that order.
                val insertStatement =
                    db.compileStatement("INSERT INTO channels (name, url, logo, category, type, playlist_id, is_hidden, custom_name, sort_order) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")

                val prefs =
                    context.getSharedPreferences("TVPLUSPRO_SETTINGS_$currentPlaylistId", Context.MODE_PRIVATE)
                // Hidden items are stored as URL hash codes, one set per type, so a URL line is
                // looked up in the set for its detected type.
                val hiddenLiveSet =
                    M3UParser.parseHiddenList(prefs.getString("HIDDEN_CHANNELS", "[]"))
                val hiddenMoviesSet =
                    M3UParser.parseHiddenList(prefs.getString("HIDDEN_MOVIES", "[]"))
                val hiddenSeriesSet =
                    M3UParser.parseHiddenList(prefs.getString("HIDDEN_SERIES", "[]"))

                // Custom names come from per-type preference files keyed NAME_ plus the URL hash
                // code. A value that is not a String counts as absent.
                val customLiveNames =
                    context.getSharedPreferences("TVPLUSPRO_NAMES_$currentPlaylistId", Context.MODE_PRIVATE).all
                val customMovieNames =
                    context.getSharedPreferences("TVPLUSPRO_NAMES_MOVIES_$currentPlaylistId", Context.MODE_PRIVATE).all
                val customSeriesNames =
                    context.getSharedPreferences("TVPLUSPRO_NAMES_SERIES_$currentPlaylistId", Context.MODE_PRIVATE).all

                // Opened before the download so the delete of old rows and the first batch commit
                // together.
                db.beginTransaction()
                try {
                    var urlM3u = m3uUrl.trim()
                    // Only URLs carrying a username and password are changed. A URL ending in
                    // &type=m3u becomes &type=m3u_plus, one with no type gets &type=m3u_plus
                    // appended, and one already asking for m3u_plus stays as is.
                    if (urlM3u.contains("username=") && urlM3u.contains("password=")) {
                        if (urlM3u.contains("type=m3u") && !urlM3u.contains("type=m3u_plus")) {
                            urlM3u = urlM3u.replace("type=m3u", "type=m3u_plus")
                        } else if (!urlM3u.contains("type=m3u_plus")) {
                            urlM3u += "&type=m3u_plus"
                        }
                    }

                    val request = Request.Builder().url(urlM3u).header("User-Agent", "TVPlusPro").build()

                    // Posted without waiting, like the progress below: resuming after a wait may
                    // go on in another thread, which cannot reach the transaction begun above.
                    CoroutineScope(Dispatchers.Main).launch {
                        onProgress(5)
                    }

                    // execute blocks the calling thread. The body is copied inside use, so the
                    // response is closed even when the copy throws.
                    val response: Response = client.newCall(request).execute()
                    response.use { response ->
                        if (!response.isSuccessful || response.body == null) {
                            // Throwing here skips the delete below. The finally rolls back the
                            // still-empty transaction, and the outer catch reports failure with
                            // this message.
                            throw Exception("Server returned HTTP " + response.code)
                        }
                        response.body!!.byteStream().use { inputStream ->
                            FileOutputStream(tempFile).use { out ->
                                inputStream.copyTo(out)
                            }
                        }
                    }
                    // Runs inside the open transaction, only after the whole body is on disk.
                    db.execSQL("DELETE FROM channels WHERE playlist_id = ? AND id <= ?", kotlin.arrayOf<Any>(currentPlaylistId, lastOldRowId))

                    val totalFileSize = tempFile.length()
                    var bytesRead: Long = 0
                    val batchLimit = 800
                    var lastReportedProgress = 5

                    // Uses a 128 KiB buffer. FileReader decodes with the platform default charset,
                    // which on Android is UTF-8, matching the byte count below.
                    val reader = BufferedReader(FileReader(tempFile), 131072)

                    // القيم الحالية تبقى من سطر #EXTINF / #EXTGRP حتى سطر الرابط التالي
                    var currentLogo = ""
                    // These defaults apply only until the first #EXTINF. After that, a URL line
                    // with no tag of its own inherits the previous entry's name, logo and group.
                    var currentGroup = "Uncategorized"
                    var currentName = "Unknown Channel"
                    var currentType = "live"

                    reader.forEachLine { line ->

                        val lineBytes = (line.toByteArray(Charsets.UTF_8).size + 1).toLong()
                        bytesRead += lineBytes
                        // Progress runs from 5 to 99. With a 1,000-byte file and 500 bytes read,
                        // 500/1000*94 = 47, giving 52. Only increases are posted, so at most 94
                        // updates are launched.
                        val calculatedProgress = 5 + min((bytesRead.toDouble() / totalFileSize * 94).toInt(), 94)
                        if (calculatedProgress > lastReportedProgress) {
                            lastReportedProgress = calculatedProgress
                            CoroutineScope(Dispatchers.Main).launch {
                                onProgress(calculatedProgress)
                            }
                        }

                        val cleanLine = line.trim()
                        if (cleanLine.startsWith("#EXTINF:")) {
                            currentLogo = M3UParser.extractAttribute(cleanLine, "tvg-logo", "logo")
                            val extractedGroup = M3UParser.extractAttribute(cleanLine, "group-title", "tvg-group")
                            currentGroup =
                                if (extractedGroup.length == 0) "Uncategorized" else extractedGroup
                            // The name is everything after the first comma found from index 6,
                            // trimmed. For #EXTINF:-1 tvg-logo="a.png",News HD it is News HD. No
                            // comma, or a comma as the last character, gives Unknown Channel.
                            val commaIndex = cleanLine.indexOf(",", 6)
                            currentName =
                                if (commaIndex != -1 && commaIndex < cleanLine.length - 1) cleanLine.substring(
                                    commaIndex + 1
                                ).trim() else "Unknown Channel"

                            val groupLower = currentGroup.lowercase(Locale.ROOT)
                            // Movie keywords are checked before series ones, so a group called
                            // Movie Series becomes movie, and a group matching neither list is
                            // live. The same rule is repeated for #EXTGRP lines.
                            currentType = if (groupLower.contains("movie") || groupLower.contains("vod") || groupLower.contains(
                                    "افلام"
                                )
                            ) "movie" else (if (groupLower.contains("series") || groupLower.contains("مسلسلات")) "series" else "live")

                        } else if (cleanLine.startsWith("#EXTGRP:")) {
                            // Overrides the group from the preceding #EXTINF and retypes the
                            // entry, but keeps its name and logo.
                            currentGroup = cleanLine.substringAfter("#EXTGRP:").trim()
                                .ifEmpty { "Uncategorized" }

                            val groupLower = currentGroup.lowercase(Locale.ROOT)
                            currentType = if (groupLower.contains("movie") || groupLower.contains("vod") || groupLower.contains(
                                    "افلام"
                                )
                            ) "movie" else (if (groupLower.contains("series") || groupLower.contains("مسلسلات")) "series" else "live")

                        } else if (cleanLine.isNotEmpty() && !cleanLine.startsWith("#")) {
                            // Any non-empty line not starting with # is taken as a stream URL. Its
                            // hashCode is the key shared with the hidden sets and custom names.
                            val urlHashCode = cleanLine.hashCode()
                            val isHiddenFlag = when (currentType) {
                                "movie" -> hiddenMoviesSet.contains(urlHashCode)
                                "series" -> hiddenSeriesSet.contains(urlHashCode)
                                else -> hiddenLiveSet.contains(urlHashCode)
                            }
                            val dbHiddenState: Long = if (isHiddenFlag) 1 else 0

                            var customName: String? = null
                            when (currentType) {
                                "movie" -> customName =
                                    customMovieNames["NAME_$urlHashCode"] as? String

                                "series" -> customName =
                                    customSeriesNames["NAME_$urlHashCode"] as? String

                                else -> customName =
                                    customLiveNames["NAME_$urlHashCode"] as? String
                            }

                            insertStatement.clearBindings()
                            insertStatement.bindString(1, currentName)
                            insertStatement.bindString(2, cleanLine)
                            insertStatement.bindString(3, currentLogo)
                            insertStatement.bindString(4, currentGroup)
                            insertStatement.bindString(5, currentType)
                            insertStatement.bindString(6, currentPlaylistId)
                            insertStatement.bindLong(7, dbHiddenState)
                            // A missing custom name is stored as SQL NULL rather than an empty
                            // string.
                            if (customName != null) insertStatement.bindString(
                                8,
                                customName
                            ) else insertStatement.bindNull(8)
                            // Restores a favorite's order by exact URL match. Other rows get 0,
                            // which the favorites query above excludes.
                            val currentSortOrder =
                                existingFavorites.get(cleanLine) ?: 0L
                            insertStatement.bindLong(9, currentSortOrder)
                            insertStatement.executeInsert()
                            // The open batch is committed and a new transaction begun after rows
                            // 800, 1,600 and so on. A later failure rolls back only the batch
                            // still open.
                            if (++totalChannelsAdded % batchLimit == 0) {
                                db.setTransactionSuccessful()
                                db.endTransaction()
                                db.beginTransaction()
                            }
                        }
                    }
                    // Marks the last partial batch for commit. The endTransaction in finally
                    // performs the commit.
                    db.setTransactionSuccessful()
                    reader.close()
                } finally {
                    // On an exception setTransactionSuccessful was not reached for the open batch,
                    // so ending it here rolls that batch back. The DELETE commits with the first
                    // batch, so old rows are not restored once a batch has been committed.
                    if (db.inTransaction()) db.endTransaction()
                    if (tempFile.exists()) tempFile.delete()
                    insertStatement.close()
                }
            }

            // حفظ عدد القنوات لكل نوع ولكل تصنيف
            try {
                // Counts are recomputed from the table on both paths, leaving out hidden rows.
                // Each type writes to its own preferences file.
                for (type in listOf("live", "movie", "series")) {
                    val categoryCounts = HashMap<String, Int>()
                    val totalCursor = db.rawQuery(
                        "SELECT COUNT(*) FROM channels WHERE type = ? AND playlist_id = ? AND is_hidden = 0",
                        kotlin.arrayOf(type, currentPlaylistId)
                    )
                    val totalCount = if (totalCursor.moveToFirst()) totalCursor.getInt(0) else 0
                    totalCursor.close()
                    val categoryCursor = db.rawQuery(
                        "SELECT category, COUNT(*) FROM channels WHERE type = ? AND playlist_id = ? AND is_hidden = 0 GROUP BY category",
                        kotlin.arrayOf(type, currentPlaylistId)
                    )
                    while (categoryCursor.moveToNext()) {
                        val category = categoryCursor.getString(0)
                        // Rows with a null category are skipped. Each category's count is stored
                        // under COUNT_ plus its name, alongside the type total and the sync time.
                        if (category != null) categoryCounts.put(category, categoryCursor.getInt(1))
                    }
                    categoryCursor.close()

                    val countsPrefsName = when (type) {
                        "movie" -> "TVPLUSPRO_COUNTS_MOVIES_$currentPlaylistId"
                        "series" -> "TVPLUSPRO_COUNTS_SERIES_$currentPlaylistId"
                        else -> "TVPLUSPRO_COUNTS_$currentPlaylistId"
                    }
                    val editor = context.getSharedPreferences(countsPrefsName, Context.MODE_PRIVATE).edit()
                    editor.putInt(
                        when (type) {
                            "movie" -> "ALL_MOVIES_ID"
                            "series" -> "ALL_SERIES_ID"
                            else -> "ALL_LIVE_ID"
                        },
                        totalCount
                    )
                    editor.putLong("LAST_COUNT_SYNC", System.currentTimeMillis())
                    for ((category, count) in categoryCounts) {
                        editor.putInt("COUNT_$category", count)
                    }
                    // apply writes asynchronously. A failure anywhere in this block is only
                    // printed, so the import still reports success.
                    editor.apply()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Closed before the callback, so the database is released by the time onComplete runs.
            db.close()

            // totalChannelsAdded counts inserted rows, hidden ones included, unlike the totals
            // stored above.
            withContext(Dispatchers.Main) {
                // العودة لخيط العرض (Main Thread) لإظهار النجاح
                onComplete(true, totalChannelsAdded, "")
            }
        } catch (e: Exception) {
            // Failures from opening the database, the download, the parse or the credentials path
            // all land here. The database is closed if it was opened, and onComplete gets false, 0
            // and the message, or an empty string when there is none.
            Log.e("M3UParser", "Error parsing: " + e.message)
            db?.close()
            withContext(Dispatchers.Main) {
                onComplete(false, 0, e.message ?: "")
            }
        }
    }

}
