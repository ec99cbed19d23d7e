/*
 * Downloads an EPG listing from apiUrl through the dialog's shared client and parses the JSON
 * "epg_listings" array into EpgProgram values, making up to three attempts with 500 ms pauses
 * between them. Titles and descriptions are Base64-decoded where possible. Start and end times
 * come from epoch-second fields, or else from text times that the dialog parses and shifts by a
 * server offset stored on the dialog. The parsed entries are then sorted by start. Missing or
 * non-positive durations are filled from the next start or one hour, and both times are formatted
 * through the dialog. The dialog's activeCall is set on every attempt, and the result is null
 * unless a response was fully parsed.
 */
package com.pelvavex.epg

import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.InterruptedIOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.Request
import org.json.JSONObject

/**
 * The dialog provides time parsing and formatting, and this class writes to the dialog's
 * activeCall and dynamicServerOffset fields; privacyMode selects the shared HTTP client.
 */
internal class ParsedProgramsFetcher(
    private val dialog: EpgGuideDialog,
    private val apiUrl: String,
    private val privacyMode: String
) {
    /**
     * Returns the program list on the first successful parse, or an empty list when the body has
     * no epg_listings array. Returns null after three failed attempts, after an
     * InterruptedIOException, or once the scope stops being active.
     */
    suspend fun load(coroutineScope: CoroutineScope): List<EpgProgram>? {
        var list: List<EpgProgram>? = null
        var attempt = 0
        var success = false

        val client = EpgGuideDialog.getSharedClient(privacyMode)
        val requestBuilder = Request.Builder()
            .url(apiUrl)
            .header("User-Agent", "TVPlusPro")
        // The Host header is taken from the parsed URL and skipped when the URL has no host.
        val urlHost = Uri.parse(apiUrl).host
        if (urlHost != null) {
            requestBuilder.header("Host", urlHost)
        }
        val request = requestBuilder.build()

        // The loop stops at three attempts, on success, or when the scope is no longer active.
        while (attempt < 3 && !success && coroutineScope.isActive) {
            try {
                dialog.activeCall = client.newCall(request)

                // Reading the field back into a local makes the null check and execute() act on
                // the same call object.
                val activeCallSnapshot = dialog.activeCall
                if (activeCallSnapshot != null) {
                    // execute() blocks this thread, and use closes the response on every path,
                    // including exceptions.
                    activeCallSnapshot.execute().use { response ->
                        Log.d(
                            "EpgGuideDialog",
                            "Response Code: ${response.code} (Attempt ${attempt + 1})"
                        )
                        val responseBody = response.body
                        if (!response.isSuccessful || responseBody == null) {
                            // неуспішні HTTP відповіді повторюємо аж до ліміту спроб
                            attempt++
                            if (attempt < 3 && coroutineScope.isActive) {
                                // No pause follows the last attempt, so three HTTP failures cost
                                // two 500 ms delays.
                                delay(500L)
                            }
                        } else {
                            val bodyString = responseBody.string()
                            val root = JSONObject(bodyString)
                            val listings = root.optJSONArray("epg_listings")
                            val programs = mutableListOf<EpgProgram>()
                            // list is bound to the list being filled, but it is only returned once
                            // success is set below, so a parse that throws partway through still
                            // yields null if no attempt succeeds.
                            list = programs
                            val parsed = mutableListOf<EpgProgram>()

                            if (listings != null) {
                                for (i in 0 until listings.length()) {
                                    val item = listings.getJSONObject(i)
                                    val titleRaw = item.optString("title", "")
                                    val descRaw = item.optString("description", "")
                                    // A default of "0" marks a missing epoch-seconds field,
                                    // exactly as an explicit "0" does.
                                    val startTimestamp = item.optString("start_timestamp", "0")
                                    val stopTimestamp = item.optString("stop_timestamp", "0")
                                    val startStr = item.optString("start", "")
                                    val endStr = item.optString("end", "")

                                    // If decoding throws, the raw field text is kept as it is.
                                    val title = try {
                                        String(Base64.decode(titleRaw, Base64.DEFAULT))
                                    } catch (e: Exception) {
                                        titleRaw
                                    }
                                    val description = try {
                                        String(Base64.decode(descRaw, Base64.DEFAULT))
                                    } catch (e: Exception) {
                                        descRaw
                                    }
                                    // A blank decoded title falls back to the raw title text.
                                    val cleanTitle = title.ifBlank { titleRaw }

                                    // Derive the server clock offset once, from an entry carrying both time forms
                                    if (dialog.dynamicServerOffset == 0L && startTimestamp.isNotEmpty() && startTimestamp != "0" && startStr.isNotEmpty()) {
                                        try {
                                            val startMs = dialog.parseApiTimestamp(startStr)
                                            // For example, a text start parsed as 10,000,000 ms
                                            // with start_timestamp 6,400 gives an offset of
                                            // 10,000,000 − 6,400,000 = 3,600,000 ms.
                                            val rawTsMs = startTimestamp.toLong() * 1000L
                                            if (startMs > 0L && rawTsMs > 0L) {
                                                // The offset is only computed while it is still 0,
                                                // so once it is set it persists for later entries
                                                // and later loads.
                                                dialog.dynamicServerOffset = startMs - rawTsMs
                                            }
                                        } catch (_: Exception) {
                                        }
                                    }

                                    // Epoch seconds are preferred and scaled to ms. A non-numeric
                                    // value or a missing field falls back to the text time minus
                                    // the offset, and if parseApiTimestamp throws, the whole
                                    // attempt counts as failed.
                                    val programStart = when {
                                        startTimestamp.isNotEmpty() && startTimestamp != "0" -> try {
                                            startTimestamp.toLong() * 1000L
                                        } catch (_: Exception) {
                                            dialog.parseApiTimestamp(startStr) - dialog.dynamicServerOffset
                                        }
                                        else -> dialog.parseApiTimestamp(startStr) - dialog.dynamicServerOffset
                                    }
                                    val programEnd = when {
                                        stopTimestamp.isNotEmpty() && stopTimestamp != "0" -> try {
                                            stopTimestamp.toLong() * 1000L
                                        } catch (_: Exception) {
                                            dialog.parseApiTimestamp(endStr) - dialog.dynamicServerOffset
                                        }
                                        else -> dialog.parseApiTimestamp(endStr) - dialog.dynamicServerOffset
                                    }

                                    // Entries with a non-positive start are dropped; the end is
                                    // not checked here.
                                    if (programStart > 0L) {
                                        parsed.add(
                                            EpgProgram(
                                                title = cleanTitle,
                                                description = description,
                                                startTimeFormatted = "",
                                                endTimeFormatted = "",
                                                startTimestamp = programStart,
                                                endTimestamp = programEnd
                                            )
                                        )
                                    }
                                }

                                // Sorting is needed so that the next index holds the following
                                // program, whose start can stand in for a missing end.
                                parsed.sortWith(StartTimestampComparator<Any>())
                                for (idx in parsed.indices) {
                                    val current = parsed[idx]
                                    // For example, an entry whose end is not after its start,
                                    // followed by an entry starting at 7,200,000, gets an end of
                                    // 7,200,000. If no entry follows, it gets start + 3,600,000.
                                    val endTimestamp = if (current.endTimestamp > current.startTimestamp) {
                                        current.endTimestamp
                                    } else {
                                        parsed.getOrNull(idx + 1)?.startTimestamp
                                            ?: (current.startTimestamp + 3_600_000L)
                                    }

                                    // Times are formatted only in this second pass, after the end
                                    // has been settled.
                                    programs.add(
                                        EpgProgram(
                                            title = current.title,
                                            description = current.description,
                                            startTimeFormatted = dialog.formatTimeLocal(current.startTimestamp),
                                            endTimeFormatted = dialog.formatTimeLocal(endTimestamp),
                                            startTimestamp = current.startTimestamp,
                                            endTimestamp = endTimestamp
                                        )
                                    )
                                }
                            }

                            // success is set even when epg_listings is absent, so an empty list is
                            // returned.
                            success = true
                        }
                    }
                }
            } catch (e: Exception) {
                // An interrupted I/O or an inactive scope stops the loop without retrying, while
                // any other exception, such as a network or JSON error, uses up one attempt.
                if (e is InterruptedIOException || !coroutineScope.isActive) {
                    break
                }
                attempt++
                if (attempt < 3 && coroutineScope.isActive) {
                    delay(500L)
                }
            }
        }

        // Returns null unless some attempt reached success = true.
        return if (success) list else null
    }
}
