/*
 * Runs as a background job that refreshes one playlist's category rows in the local SQLCipher
 * database, then caches per-category item counts in shared preferences. doWork reads the playlist
 * id and URL from the input data and derives the server base and credentials from the URL. It then
 * replaces this playlist's category rows inside one transaction, calling fetchCategoriesSafe for
 * the live, movie and series sections with one shared compiled insert statement. After the commit
 * it counts unhidden rows per type and category, and stores those totals and the sync timestamps.
 */
package com.pelvavex.settings

import android.content.Context
import android.net.Uri
import android.util.JsonReader
import android.util.JsonToken
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.sqlcipher.database.SQLiteStatement
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * As a CoroutineWorker, doWork is a suspend function, and it moves all blocking network and
 * database work onto the IO dispatcher.
 */
class DataSyncWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    /**
     * Builds a new client on every call and reads the privacy flag each time, so a changed setting
     * takes effect on the next sync.
     */
    private fun getPrivacyClient(context: Context): OkHttpClient {
        // Подключаем локальную память настроек
        val prefs = context.getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
        // Any stored value other than "yes", including a missing key, leaves privacy mode off.
        val isPrivacyEnabled = prefs.getString("PRIVACY_MODE_ENABLED", "no") == "yes"

        val builder = OkHttpClient.Builder()
            .addInterceptor(SyncUserAgentInterceptor())
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)

        // Если включен режим приватности, принудительно внедряем DNS-over-HTTPS
        if (isPrivacyEnabled) {
            // A separate client carries the DoH queries, because the client being built cannot
            // resolve through a resolver that depends on itself.
            val dnsClient = OkHttpClient.Builder().addInterceptor(DnsUserAgentInterceptor()).build()
            // Bootstrap addresses let the resolver reach its own endpoint without a system DNS
            // lookup of that host.
            val dohProvider = DnsOverHttps.Builder()
                .client(dnsClient)
                .url("https://cloudflare-dns.com/dns-query".toHttpUrl())
                .bootstrapDnsHosts(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("1.0.0.1"))
                .build()
            // Only hostname resolution changes here; the interceptor and timeouts apply either
            // way.
            builder.dns(dohProvider)
        }

        return builder.build()
    }

    /**
     * Returns success for the demo playlist or a finished sync, failure for a missing id, URL or
     * credentials, and retry for any exception thrown in the body.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val playlistUniqueId = inputData.getString("PLAYLIST_UNIQUE_ID") ?: ""
            val playlistUrl = inputData.getString("PLAYLIST_URL") ?: ""
            
            // The demo playlist counts as a success with no network or database work.
            if (playlistUniqueId == "demo_playlist_12345" || playlistUrl.contains("demo.url")) return@withContext Result.success()
            if (playlistUrl.isEmpty() || playlistUniqueId.isEmpty()) return@withContext Result.failure()

            val uri = Uri.parse(playlistUrl)
            val dynamicServer = "${uri.scheme}://${uri.host}${if (uri.port != -1) ":${uri.port}" else ""}"
            val username = uri.getQueryParameter("username")
            val password = uri.getQueryParameter("password")

            // Without both query parameters the job fails outright rather than retrying.
            if (username.isNullOrEmpty() || password.isNullOrEmpty()) return@withContext Result.failure()

            val client = getPrivacyClient(applicationContext)

            val dbHelper = DatabaseHelper(applicationContext)
            val db = dbHelper.getWritableDatabase(DatabaseHelper.DB_PASSWORD)

            // Starts an immediate rather than exclusive transaction, so other connections can
            // still read while the rows are rewritten.
            db.beginTransactionNonExclusive()
            try {
                // Удаление стейла только в зоне этого плейлиста
                db.execSQL("DELETE FROM channels WHERE playlist_id = ? AND type LIKE ?", arrayOf(playlistUniqueId, "%_category"))

                // The column order here fixes bind indexes 1 to 9 used in fetchCategoriesSafe.
                val insertSql = "INSERT INTO channels (name, url, logo, category, type, playlist_id, is_hidden, custom_name, sort_order) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
                // use closes the compiled statement after the three sections, whether or not a
                // fetch throws.
                db.compileStatement(insertSql).use { statement ->
                    // A fetch that fails throws, so the delete and every insert roll back and the
                    // worker retries.
                    fetchCategoriesSafe(dynamicServer, username, password, "get_live_categories", "live_category", playlistUniqueId, client, statement)
                    fetchCategoriesSafe(dynamicServer, username, password, "get_vod_categories", "movie_category", playlistUniqueId, client, statement)
                    fetchCategoriesSafe(dynamicServer, username, password, "get_series_categories", "series_category", playlistUniqueId, client, statement)
                }

                // Reached only when all three sections finished, so only then does endTransaction
                // commit.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            // The count refresh is best effort: an error here is printed and ignored, and the job
            // still records the sync time and succeeds.
            try {
                // Посчитываем цифры по трем изолированным типам
                for (type in listOf("live", "movie", "series")) {
                    val countArgs = arrayOf(type, playlistUniqueId)
                    val categoryCounts = HashMap<String, Int>()

                    var totalUnhidden = 0
                    // Matches only the exact types "live", "movie" and "series", so the *_category
                    // rows just inserted are not counted.
                    val totalCursorHiddenAware = db.rawQuery("SELECT COUNT(*) FROM channels WHERE type = ? AND playlist_id = ? AND is_hidden = 0", countArgs)
                    if (totalCursorHiddenAware.moveToFirst()) {
                        totalUnhidden = totalCursorHiddenAware.getInt(0)
                    }
                    totalCursorHiddenAware.close()

                    // Rows with a null category form one group that is dropped below, so the
                    // per-category counts can sum to less than the total.
                    val catCursorHiddenAware = db.rawQuery("SELECT category, COUNT(*) FROM channels WHERE type = ? AND playlist_id = ? AND is_hidden = 0 GROUP BY category", arrayOf(type, playlistUniqueId))
                    while (catCursorHiddenAware.moveToNext()) {
                        val catName = catCursorHiddenAware.getString(0)
                        if (catName != null) {
                            categoryCounts[catName] = catCursorHiddenAware.getInt(1)
                        }
                    }
                    catCursorHiddenAware.close()

                    // Отдельный файл настроек счётчиков для каждого типа
                    val countPrefsName = when(type) {
                        "movie" -> "TVPLUSPRO_COUNTS_MOVIES_$playlistUniqueId"
                        "series" -> "TVPLUSPRO_COUNTS_SERIES_$playlistUniqueId"
                        else -> "TVPLUSPRO_COUNTS_$playlistUniqueId"
                    }

                    // Any type not listed falls to the else branch and uses the live file and key.
                    val totalKey = when(type) {
                        "movie" -> "ALL_MOVIES_ID"
                        "series" -> "ALL_SERIES_ID"
                        else -> "ALL_LIVE_ID"
                    }

                    val countPrefs = applicationContext.getSharedPreferences(countPrefsName, Context.MODE_PRIVATE)
                    // Keys take the form COUNT_<category>, and keys for categories missing from
                    // this query are left as they were.
                    countPrefs.edit().apply {
                        putInt(totalKey, totalUnhidden)
                        putLong("LAST_COUNT_SYNC", System.currentTimeMillis())
                        for ((catName, count) in categoryCounts) {
                            putInt("COUNT_$catName", count)
                        }
                        // apply writes asynchronously, so the worker does not wait for the file to
                        // be saved.
                        apply()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Сохраняем время синхронизации для этого плейлиста
            val prefs = applicationContext.getSharedPreferences("TVPLUSPRO_SYNC_PREFS_$playlistUniqueId", Context.MODE_PRIVATE)
            // Written after both stages, including when the count refresh failed.
            prefs.edit().putLong("LAST_SYNC_TIME", System.currentTimeMillis()).apply()

            Result.success()
        } catch (e: Exception) {
            // Any exception, including a fetch error wrapped as IOException or a database error,
            // asks WorkManager to run the job again later.
            Result.retry()
        }
    }

    /**
     * Streams one section's category list from the player API and inserts each entry through the
     * shared statement. Any error is rethrown as an IOException naming the action, which aborts
     * the caller's transaction.
     */
    private fun fetchCategoriesSafe(server: String, user: String, pass: String, action: String, typeTag: String, playlistUniqueId: String, client: OkHttpClient, statement: SQLiteStatement) {
        // User and password come decoded from the playlist URL, so they are encoded again.
        val url = "$server/player_api.php?username=${Uri.encode(user)}&password=${Uri.encode(pass)}&action=$action"
        try {
            val request = Request.Builder().url(url).header("User-Agent", "TVPlusPro").build()
            // execute blocks, which is acceptable here because doWork already runs on the IO
            // dispatcher.
            val response = client.newCall(request).execute()

            // use closes the response and its body on every path, including the early return and
            // thrown errors.
            response.use {
                val body = response.body ?: return@use
                // A missing body adds no rows for this section; a non-2xx response fails the sync.
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")

                val stream = body.byteStream()
                val reader = JsonReader(InputStreamReader(stream, "UTF-8"))

                // A top-level value other than an array adds no rows and is not treated as an
                // error, while an empty body makes peek throw.
                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Every array element must be an object; any other element makes
                        // beginObject throw and fails the sync.
                        reader.beginObject()
                        var catId = ""
                        var catName = ""

                        while (reader.hasNext()) {
                            val name = reader.nextName()
                            if (name == "category_id") catId = nextStringSafe(reader)
                            else if (name == "category_name") catName = nextStringSafe(reader)
                            else reader.skipValue()
                        }
                        reader.endObject()

                        // Entries missing either field, or with an empty id or name, are skipped.
                        if (catId.isNotEmpty() && catName.isNotEmpty()) {
                            // Clears the previous row's values before the same statement is
                            // reused.
                            statement.clearBindings()
                            // The category name goes into name and its id into url, while category
                            // and type both hold the section tag, such as "live_category".
                            statement.bindString(1, catName)
                            statement.bindString(2, catId)
                            statement.bindString(3, "")
                            statement.bindString(4, typeTag)
                            statement.bindString(5, typeTag)
                            statement.bindString(6, playlistUniqueId)
                            statement.bindLong(7, 0L)
                            statement.bindNull(8)
                            statement.bindLong(9, 0L)
                            statement.executeInsert()
                        }
                    }
                    reader.endArray()
                }
                // Closing the reader also closes the underlying stream; use closes the response in
                // any case.
                reader.close()
            }
        } catch (e: Exception) { throw IOException("$action failed", e) }
    }

    /**
     * Reads a scalar as text whatever JSON type the server used, and always consumes the value so
     * the caller's object loop stays in step.
     */
    private fun nextStringSafe(reader: JsonReader): String {
        return when (reader.peek()) {
            JsonToken.STRING -> reader.nextString()
            // Numbers pass through a double and are truncated: 12 becomes "12" and 3.7 becomes
            // "3".
            JsonToken.NUMBER -> reader.nextDouble().toLong().toString()
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            // Nulls, and nested arrays or objects, yield an empty string, which the caller treats
            // as a missing field.
            JsonToken.NULL -> { reader.nextNull(); "" }
            else -> { reader.skipValue(); "" }
        }
    }
}
