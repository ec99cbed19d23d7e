package com.pelvavex.live

import android.content.Context
import com.pelvavex.settings.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the current program guide entries for a channel from the server and shows them.
class LiveActivity : BaseActivity() {

    /**
     * Runs on the IO dispatcher and shows up to three guide lines for the channel. Any failure, an
     * unsuccessful response, an empty body or an empty listing clears the text instead.
     */
    private suspend fun loadCurrentEpg(channel: LiveChannel) {
        withContext(Dispatchers.IO) {
            val pPrefs = this@LiveActivity.getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
            val pUrl = pPrefs.getString("SAVED_PLAYLIST_URL", "") ?: return@withContext
            val pUri = android.net.Uri.parse(pUrl)
            val baseUrl = pUri.scheme + "://" + pUri.host + (if (pUri.port != -1) ":" + pUri.port else "")
            val username = pUri.getQueryParameter("username")
            val password = pUri.getQueryParameter("password")
            // The stream id is the last path segment without its extension, so ".../123.ts" gives
            // "123". Without an id, credentials or a saved URL, nothing is requested.
            val sId = android.net.Uri.parse(channel.url).lastPathSegment?.substringBeforeLast(".") ?: ""
            if (username == null || password == null || sId.isEmpty()) return@withContext
            val streamEpgUrl = "$baseUrl/player_api.php?username=$username&password=$password&action=get_simple_data_table&stream_id=$sId"

            val settingsPrefs = this@LiveActivity.getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
            // Privacy mode counts as on when the setting has never been saved.
            val isPrivacyMode = settingsPrefs.getString("PRIVACY_MODE_ENABLED", "yes") == "yes"

            var targetUrl = streamEpgUrl
            if (isPrivacyMode) {
                try {
                    val domain = android.net.Uri.parse(streamEpgUrl).host ?: streamEpgUrl
                    val resolved = sharedDns.lookup(domain)
                    if (resolved.isNotEmpty()) {
                        // Only the first resolved address is used. If the lookup throws or finds
                        // nothing, the request goes to the original host name.
                        targetUrl = streamEpgUrl.replace(domain, resolved[0].hostAddress ?: domain)
                    }
                } catch (_: Exception) {}
            }

            try {
                // The Host header keeps the original name even when the URL now points at a
                // resolved address.
                val hostHeader = android.net.Uri.parse(streamEpgUrl).host ?: ""
                val reqBuilder = okhttp3.Request.Builder().url(targetUrl)
                if (hostHeader.isNotEmpty()) reqBuilder.header("Host", hostHeader)
                val resp = sharedClient.newCall(reqBuilder.build()).execute()

                if (resp.isSuccessful) {
                    val resBody = resp.body?.string().orEmpty()
                    if (resBody.isNotEmpty()) {
                        val dataArray = org.json.JSONObject(resBody).optJSONArray("epg_listings")
                        if (dataArray != null && dataArray.length() > 0) {
                            val timeFormatPref = settingsPrefs.getString("TIME_FORMAT", "12")
                            val sdf12 = java.text.SimpleDateFormat("hh:mm a", java.util.Locale.ENGLISH).apply { timeZone = java.util.TimeZone.getDefault() }
                            val sdf24 = java.text.SimpleDateFormat("HH:mm", java.util.Locale.ENGLISH).apply { timeZone = java.util.TimeZone.getDefault() }
                            val sdfRaw = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH).apply { timeZone = java.util.TimeZone.getDefault() }

                            val curSec = System.currentTimeMillis() / 1000

                            // AKTİF OLANI ARAMA
                            var startIndex = -1
                            // The first entry whose range contains the current second wins, and
                            // both ends count. Numeric timestamps are in seconds. When one is zero
                            // or not a number, the "start"/"end" text is parsed in the device time
                            // zone.
                            for (i in 0 until dataArray.length()) {
                                val item = dataArray.getJSONObject(i)
                                var sts = item.optString("start_timestamp", "0")?.toLongOrNull() ?: 0L
                                var ets = item.optString("stop_timestamp", "0")?.toLongOrNull() ?: 0L
                                if (sts == 0L) sts = parseApiDateToMillis(sdfRaw, item.optString("start", "")) / 1000
                                if (ets == 0L) ets = parseApiDateToMillis(sdfRaw, item.optString("end", "")) / 1000

                                // Eğer şu anki zaman aralığına denk geliyorsa, AKTİF o!
                                if (sts <= curSec && curSec <= ets) {
                                    startIndex = i
                                    break
                                }
                            }

                            // EĞER AKTİF BULUNAMADIYSA (GAP VARSA) EN YAKIN GELECEĞİ BUL
                            if (startIndex == -1) {
                                // Picks the entry whose end lies soonest after now. With now =
                                // 1000 and ends of 900, 1500 and 1200, the entry ending at 1200 is
                                // chosen.
                                var minDiff = Long.MAX_VALUE
                                for (i in 0 until dataArray.length()) {
                                    val item = dataArray.getJSONObject(i)
                                    var ets = item.optString("stop_timestamp", "0")?.toLongOrNull() ?: 0L
                                    if (ets == 0L) ets = parseApiDateToMillis(sdfRaw, item.optString("end", "")) / 1000
                                    if (ets > curSec) {
                                        val diff = ets - curSec
                                        if (diff < minDiff) {
                                            minDiff = diff
                                            startIndex = i
                                        }
                                    }
                                }
                            }

                            // Hiçbiri çalışmazsa (Program Çizelgesi tamamen bozuksa) listenin başından al
                            if (startIndex == -1) startIndex = 0

                            // AKTİF PROGRAMDAN İTİBAREN 3 TANE AL VE YAZDIR
                            val maxItems = kotlin.math.min(dataArray.length(), startIndex + 3)
                            val labels = arrayOf(this@LiveActivity.getString(com.pelvavex.R.string.epg_now), this@LiveActivity.getString(com.pelvavex.R.string.epg_next), this@LiveActivity.getString(com.pelvavex.R.string.epg_later))
                            val tBuilder = StringBuilder()

                            // Ends early near the list's tail: with 5 entries and startIndex 4,
                            // only one line is written.
                            for (ix in startIndex until maxItems) {
                                val obj = dataArray.getJSONObject(ix)
                                var title = obj.optString("title", "")
                                var startStr = obj.optString("start", "")
                                var endStr = obj.optString("end", "")
                                val stTs = obj.optString("start_timestamp", "0")?.toLongOrNull() ?: 0L
                                val etTs = obj.optString("stop_timestamp", "0")?.toLongOrNull() ?: 0L
                                // Timestamps in seconds are scaled to milliseconds. Zero falls
                                // back to parsing the text.
                                val startMillis = if (stTs > 0L) stTs * 1000L else parseApiDateToMillis(sdfRaw, startStr)
                                val endMillis = if (etTs > 0L) etTs * 1000L else parseApiDateToMillis(sdfRaw, endStr)

                                try {
                                    // Titles may arrive Base64-encoded. If decoding throws or
                                    // yields only blanks, the raw title is kept.
                                    val decoded = java.lang.String(android.util.Base64.decode(title, android.util.Base64.DEFAULT), kotlin.text.Charsets.UTF_8).toString()
                                    if (decoded.isNotBlank()) title = decoded
                                } catch (_: Exception) {}

                                // When no time can be parsed, characters 11 to 16 of "yyyy-MM-dd
                                // HH:mm:ss" give the raw "HH:mm".
                                if (startMillis > 0L) {
                                    startStr = if (timeFormatPref == "24") sdf24.format(java.util.Date(startMillis)) else sdf12.format(java.util.Date(startMillis))
                                } else if (startStr.length >= 16) startStr = startStr.substring(11, 16)

                                if (endMillis > 0L) {
                                    endStr = if (timeFormatPref == "24") sdf24.format(java.util.Date(endMillis)) else sdf12.format(java.util.Date(endMillis))
                                } else if (endStr.length >= 16) endStr = endStr.substring(11, 16)

                                val relativePos = ix - startIndex
                                // The loop bound keeps relativePos between 0 and 2, so the label
                                // lookup stays in range.
                                val label = if (relativePos < 3) labels[relativePos] else ""

                                if (tBuilder.isNotEmpty()) tBuilder.append("\n")
                                tBuilder.append("$label: $startStr ~ $endStr  $title")
                            }

                            // The text is shown on the main thread.
                            withContext(Dispatchers.Main) {
                                showEpgText(this@LiveActivity, channel, tBuilder.toString())
                            }
                            // Returning here skips the clearing step below.
                            return@withContext
                        }
                    }
                }
            } catch (_: Exception) {}

            withContext(Dispatchers.Main) {
                clearEpgText(this@LiveActivity, channel)
            }
        }
    }

    /**
     * Returns 0 for empty or unparsable input. Callers treat 0 as "no time".
     */
    private fun parseApiDateToMillis(sdf: java.text.SimpleDateFormat, dateStr: String): Long {
        if (dateStr.isEmpty()) return 0L
        return try {
            sdf.parse(dateStr)?.time ?: 0L
        } catch (_: Exception) {
            0L
        }
    }
}
