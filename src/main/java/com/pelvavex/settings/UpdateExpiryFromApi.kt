/*
 * Fetches account JSON, streams it with JsonReader to pull one nested field, turns that field into
 * a Long with DateParser, then switches to the main thread to update the TextView and queues a
 * background preference write. The network I/O blocks the calling thread, so callers must run this
 * off the main thread. A non-200 response, a missing or unparseable field, or any exception leaves
 * the UI and preferences unchanged.
 */
package com.pelvavex.settings

import android.net.Uri
import android.util.JsonReader
import android.widget.TextView
import com.pelvavex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import unnamed.ActivityScopes
import unnamed.DateParser

/**
 * [safeApiUrl] adresine istek atar (Host başlığı [originalApiUrl] adresinden alınır) ve yanıttaki
 * user_info.exp_date alanından playlist bitiş tarihini (saniye cinsinden Unix zaman damgası) okur.
 *
 * Tarih sıfır ise sınırsız metni, değilse `yyyy-MM-dd` biçimindeki tarih ekranda gösterilir ve
 * SharedPreferences'a kaydedilir. Bir hata olursa mevcut bitiş bilgisi olduğu gibi bırakılır.
 */
internal suspend fun MainActivity.updateExpiryFromApi(safeApiUrl: String, originalApiUrl: String, tvExpire: TextView?, sharedPreferences: android.content.SharedPreferences) {
    try {
        val url = URL(safeApiUrl)
        val conn = url.openConnection() as HttpURLConnection
        
        // The request is sent to safeApiUrl's address but carries originalApiUrl's host name. If
        // that host cannot be parsed, no Host header is set and the connection uses its default.
        val host = Uri.parse(originalApiUrl).host
        if (host != null) {
            conn.setRequestProperty("Host", host)
        }
        
        conn.setRequestProperty("User-Agent", "TVPlusPro")
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        
        // Reading responseCode opens the connection, and any status other than 200 skips parsing
        // without a message.
        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            val reader = JsonReader(InputStreamReader(conn.inputStream, "UTF-8"))
            // A top-level object is required. The outer loop skips every key except user_info and
            // the inner loop skips every key except exp_date, so unknown fields of any shape are
            // tolerated.
            reader.beginObject()
            var expDateStr: String? = null
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (name == "user_info") {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        val subName = reader.nextName()
                        if (subName == "exp_date") {
                            // A number is converted to its decimal text so both forms go through
                            // DateParser. A null or nested value is skipped and leaves expDateStr
                            // null.
                            val token = reader.peek()
                            if (token == android.util.JsonToken.STRING) {
                                expDateStr = reader.nextString()
                            } else if (token == android.util.JsonToken.NUMBER) {
                                expDateStr = reader.nextLong().toString()
                            } else {
                                reader.skipValue()
                            }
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
            reader.close()
            
            if (expDateStr != null && expDateStr != "null") {
                val timeVal = DateParser.parseTimestamp(expDateStr)
                if (timeVal != null) {
                    // Zero means no expiry, so the localized unlimited text is shown and stored
                    // instead of a date.
                    if (timeVal == 0L) {
                        withContext(Dispatchers.Main) {
                            if (!isDestroyed && !isFinishing) {
                                tvExpire?.text = getString(R.string.main_expires_unlimited)
                                // The UI change stays on Main and is skipped for a dead activity.
                                // The commit runs on IO in a separate coroutine that this function
                                // does not wait for.
                                ActivityScopes.scopeOf(this@updateExpiryFromApi).launch(Dispatchers.IO) {
                                    sharedPreferences.edit().putString("PLAYLIST_EXPIRY", this@updateExpiryFromApi.getString(R.string.unlimited_text))
                                        .putLong("LAST_EXPIRY_CHECK_TIME", System.currentTimeMillis()).commit()
                                }
                            }
                        }
                    } else {
                        // timeVal is read as seconds, so 1700000000 becomes 1700000000000 ms,
                        // which is formatted in the default time zone.
                        val compatibleDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date(timeVal * 1000L))
                        withContext(Dispatchers.Main) {
                            if (!isDestroyed && !isFinishing) {
                                tvExpire?.text = getString(R.string.main_expires_date, compatibleDate)
                                ActivityScopes.scopeOf(this@updateExpiryFromApi).launch(Dispatchers.IO) {
                                    sharedPreferences.edit().putString("PLAYLIST_EXPIRY", compatibleDate)
                                        .putLong("LAST_EXPIRY_CHECK_TIME", System.currentTimeMillis()).commit()
                                }
                            }
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Ignored
    }
}
