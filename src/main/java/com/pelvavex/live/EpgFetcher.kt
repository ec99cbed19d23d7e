/*
 * Fetches the programme guide for the current channel from safeApiUrl, picks the entry airing now
 * (or else the one ending soonest), and writes "now" and "next" lines into the activity's text
 * views. fetch is the entry point. loadEpg makes the blocking HTTP call and parses the response on
 * the caller's dispatcher, then switches to the main thread to update the views. Any failure or
 * empty listing makes fetch show the no-info text instead.
 */
package com.pelvavex.live

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.view.View
import com.pelvavex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Handles fetching and parsing EPG (Electronic Program Guide) data
 * for the current channel.
 */
class EpgFetcher(
    private val apiUrl: String,
    private val safeApiUrl: String,
    private val activity: LivePlayerActivity
) {
    suspend fun fetch() {
        // Any exception from the network call or JSON parsing counts as a failed load, so the
        // no-info text is shown instead of the error reaching the caller.
        val loaded = try { loadEpg() } catch (e: Exception) { e.printStackTrace(); false }
        if (!loaded) withContext(Dispatchers.Main) { showNoInfo() }
    }

    private suspend fun loadEpg(): Boolean {
        // The connection goes to safeApiUrl while the Host header carries apiUrl's host name; a
        // hostless apiUrl yields an empty string and no header.
        val hostHeader = Uri.parse(apiUrl).host ?: ""
        val req = Request.Builder().url(safeApiUrl).apply {
                                      if (hostHeader.isNotEmpty()) header("Host", hostHeader)
                                  }.build()
        val resp = activity.getHttpClient().newCall(req).execute()
        if (!resp.isSuccessful) { resp.close(); return false }
        val body = resp.body?.string() ?: ""
        if (body.isEmpty()) return false
        val arr = JSONObject(body).optJSONArray("epg_listings")
        // A missing or empty epg_listings array is treated the same as a failed request.
        if (arr == null || arr.length() <= 0) return false

        val prefs   = activity.getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
        val tf12    = SimpleDateFormat("hh:mm a", Locale.ENGLISH).apply { timeZone = TimeZone.getDefault() }
        val tf24    = SimpleDateFormat("HH:mm",   Locale.ENGLISH).apply { timeZone = TimeZone.getDefault() }
        val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getDefault() }
        val nowSec  = System.currentTimeMillis() / 1000L
        val timeFormat = prefs.getString("TIME_FORMAT", "12")
        // Any TIME_FORMAT value other than "24", including a missing one, gives 12-hour output,
        // e.g. "02:05 PM" instead of "14:05".
        fun fmtTime(ms: Long) = if (timeFormat == "24") tf24.format(Date(ms)) else tf12.format(Date(ms))

        var targetIdx = -1
        for (i in 0 until arr.length()) {
            val item  = arr.getJSONObject(i)
            val start = item.optString("start_timestamp", "0").toLongOrNull() ?: 0L
            val stop  = item.optString("stop_timestamp",  "0").toLongOrNull() ?: 0L
            // Timestamps are epoch seconds. When one is absent, zero or non-numeric, the start or
            // end text is parsed in the device time zone and converted from milliseconds;
            // unparsable text yields 0.
            val s     = if (start == 0L) parseDate(dateFmt, item.optString("start","")) / 1000 else start
            val e     = if (stop  == 0L) parseDate(dateFmt, item.optString("end",  "")) / 1000 else stop
            if (s <= nowSec && nowSec <= e) { targetIdx = i; break }
        }
        // No programme airing now: pick the one that ends soonest in the future
        if (targetIdx == -1) {
            var best = Long.MAX_VALUE
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                val stop = item.optString("stop_timestamp", "0").toLongOrNull() ?: 0L
                val e    = if (stop == 0L) parseDate(dateFmt, item.optString("end","")) / 1000 else stop
                if (e > nowSec) { val d = e - nowSec; if (d < best) { best = d; targetIdx = i } }
            }
        }
        // If every programme has already ended, the first listing is shown as current.
        if (targetIdx == -1) targetIdx = 0

        fun fmtProg(item: JSONObject?): String {
            if (item == null) return ""
            val title     = item.optString("title", "")
            val decTitle  = decodeTitle(title)
            val startStr  = item.optString("start", "")
            val endStr    = item.optString("end", "")
            val startMs   = startMillis(item, dateFmt)
            val stopMs    = stopMillis(item, dateFmt)
            val s = if (startMs > 0) fmtTime(startMs) else startStr
            val e = if (stopMs  > 0) fmtTime(stopMs)  else endStr
            // If the Base64-decoded title is blank, the raw title is shown instead.
            val t = decTitle.ifBlank { title }
            return "$s ~ $e  $t"
        }

        var curText  = ""
        var nextText = ""
        if (targetIdx < arr.length()) curText  = activity.getString(R.string.epg_now)  + ": " + fmtProg(arr.getJSONObject(targetIdx))
        // The next programme is simply the following array entry, so listing order decides it;
        // when the target is the last entry the next line is hidden.
        if (targetIdx + 1 < arr.length()) nextText = activity.getString(R.string.epg_next) + ": " + fmtProg(arr.getJSONObject(targetIdx + 1))

        withContext(Dispatchers.Main) {
            // Views are updated only while the activity is alive, since the fetch may finish after
            // the screen has closed.
            if (!activity.isDestroyed && !activity.isFinishing) {
                activity.tvCurrentProgram.text = curText
                if (nextText.isNotEmpty()) { activity.tvNextProgram.text = nextText; activity.tvNextProgram.visibility = View.VISIBLE }
                else activity.tvNextProgram.visibility = View.GONE
            }
        }
        return true
    }

    private fun showNoInfo() {
        if (!activity.isDestroyed && !activity.isFinishing) {
            activity.tvCurrentProgram.text = activity.getString(R.string.epg_no_info)
            activity.tvNextProgram.visibility = View.GONE
        }
    }

    private fun startMillis(item: JSONObject, fmt: SimpleDateFormat): Long {
        val ts = item.optString("start_timestamp","0").toLongOrNull() ?: 0L
        // A positive timestamp in seconds becomes milliseconds, e.g. 1700000000 becomes
        // 1700000000000; otherwise the text date is parsed.
        return if (ts > 0) ts * 1000 else parseDate(fmt, item.optString("start",""))
    }
    private fun stopMillis(item: JSONObject, fmt: SimpleDateFormat): Long {
        val ts = item.optString("stop_timestamp","0").toLongOrNull() ?: 0L
        return if (ts > 0) ts * 1000 else parseDate(fmt, item.optString("end",""))
    }
    private fun decodeTitle(title: String): String {
        return try {
            // Text that is not valid Base64 makes decode throw, and the original title is returned
            // unchanged.
            String(Base64.decode(title, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: Exception) { title }
    }
    private fun parseDate(fmt: SimpleDateFormat, s: String): Long {
        if (s.isEmpty()) return 0L
        // Empty or unparsable dates return 0, which fmtProg treats as "no time" and shows the raw
        // text instead.
        return try { fmt.parse(s)?.time ?: 0L } catch (e: Exception) { 0L }
    }
}
