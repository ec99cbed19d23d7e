package com.pelvavex.live

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.pelvavex.R
import com.pelvavex.settings.BaseActivity
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

class LiveActivity : BaseActivity() {

    // ── Categorie ─────────────────────────────────────────────────────────
    lateinit var categoryAdapter: CategoryLiveAdapter

    // ── Anteprima ─────────────────────────────────────────────────────────
    @Volatile private var currentPreviewChannel: LiveChannel? = null
    private lateinit var previewFocusBorder: View
    private var lastSelectedChannelIndex: Int = 0

    // ── Ricerca ───────────────────────────────────────────────────────────
    private lateinit var etSearch: EditText
    private var searchJob: Job? = null

    // ══════════════════════════════════════════════════════════════════════
    // 5. SCARICA LA GUIDA DEL RENDER COMPLETA DA Xtream API
    // ══════════════════════════════════════════════════════════════════════
    private suspend fun loadFullEpgList(channel: LiveChannel) {
        withContext(Dispatchers.IO) {
            val savedUrl = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
                .getString("SAVED_PLAYLIST_URL", "") ?: return@withContext

            val uri = Uri.parse(savedUrl)
            // The port is added only when the saved URL gives one explicitly, since -1 means none.
            val host = "${uri.scheme}://${uri.host}${if (uri.port != -1) ":${uri.port}" else ""}"
            val username = uri.getQueryParameter("username") ?: return@withContext
            val password = uri.getQueryParameter("password") ?: return@withContext

            val pathSegments = Uri.parse(channel.url).lastPathSegment
            val streamId = pathSegments?.substringBefore(".") ?: ""
            // The stream id is the last path segment up to its first dot, so ".../12345.ts" gives
            // "12345". Without an id there is nothing to ask for.
            if (streamId.isEmpty()) return@withContext

            val originalApiUrl = "$host/player_api.php?username=$username&password=$password&action=get_short_epg&stream_id=$streamId&limit=50"

            val maskIp = getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
                .getString("PRIVACY_MODE_ENABLED", "yes") == "yes"

            // With privacy mode on, the request goes to the first address resolved through
            // sharedDns instead of the host name. Any lookup or replace failure falls back to the
            // unchanged URL.
            val finalApiUrl = if (maskIp) {
                try {
                    val epgDomain = Uri.parse(originalApiUrl).host ?: originalApiUrl
                    val resolvedAddresses = sharedDns.lookup(epgDomain)
                    if (resolvedAddresses.isNotEmpty()) {
                        try { originalApiUrl.replace(epgDomain, resolvedAddresses[0].hostAddress ?: epgDomain) }
                        catch (e: Exception) { originalApiUrl }
                    } else {
                        originalApiUrl
                    }
                } catch (e: Exception) {
                    originalApiUrl
                }
            } else {
                originalApiUrl
            }

            try {
                // The Host header keeps the original domain even when the URL now holds a bare IP,
                // so the server still sees the name it expects.
                val rawHostHeader = Uri.parse(originalApiUrl).host ?: ""

                val requestBuilder = Request.Builder().url(finalApiUrl).apply {
                    if (rawHostHeader.isNotEmpty()) header("Host", rawHostHeader)
                }

                val response = sharedClient.newCall(requestBuilder.build()).execute()

                if (response.isSuccessful) {
                    val bodyText = response.body?.string() ?: ""
                    if (bodyText.isNotEmpty()) {
                        val root = JSONObject(bodyText)
                        val listings = root.optJSONArray("epg_listings")
                        val items = arrayListOf<EpgItem>()

                        if (listings != null) {
                            for (i in 0 until listings.length()) {
                                val obj = listings.getJSONObject(i)
                                val rawTitle       = obj.optString("title", "")
                                val rawDescription = obj.optString("description", "")
                                val rawStart       = obj.optString("start", "")
                                val rawEnd         = obj.optString("end", "")

                                // Titles and descriptions are expected in Base64. Text that fails
                                // to decode is kept raw.
                                val finalTitle   = try { String(Base64.decode(rawTitle, Base64.DEFAULT)) }   catch (e: Exception) { rawTitle }
                                val finalDetails = try { String(Base64.decode(rawDescription, Base64.DEFAULT)) } catch (e: Exception) { rawDescription }

                                // A title that decodes to blank text falls back to the raw value.
                                val decodedTitle   = if (finalTitle.isNotBlank()) finalTitle else rawTitle
                                // For a start value shaped like "yyyy-MM-dd HH:mm:ss", characters
                                // 11 to 15 are the "HH:mm" part. Shorter values are shown as they
                                // are.
                                val formattedStart = if (rawStart.length >= 16) rawStart.substring(11, 16) else rawStart
                                val formattedEnd   = if (rawEnd.length >= 16)   rawEnd.substring(11, 16)   else rawEnd

                                items.add(EpgItem(decodedTitle, finalDetails, formattedStart, formattedEnd))
                            }
                        }

                        withContext(Dispatchers.Main) {
                            showFullEpg(channel, items)
                        }
                        // Returning here skips clearFullEpg. Every other path, including a failed
                        // response, an empty body or a thrown exception, ends with the guide
                        // cleared.
                        return@withContext
                    }
                }
            } catch (e: Exception) {
                // In caso di errore si ripiega sulla guida vuota
            }

            withContext(Dispatchers.Main) {
                clearFullEpg(channel)
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // RICERCA - azione "cerca" della tastiera
    // ══════════════════════════════════════════════════════════════════════
    private fun onSearchEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Locale.ROOT keeps the lowercasing the same whatever the device language is.
            val query = etSearch.text.toString().lowercase(Locale.ROOT)
            // Cancelling the previous search stops an older, slower filter from overwriting newer
            // results.
            searchJob?.cancel()
            searchJob = lifecycleScope.launch {
                filterChannels(query)
            }
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            etSearch.clearFocus()
            return true
        }
        return false
    }

    // ══════════════════════════════════════════════════════════════════════
    // FOCUS - passaggio tra lista categorie e griglia canali
    // ══════════════════════════════════════════════════════════════════════
    private fun onKeyFocusChannels(targetKeyCode: Int, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == targetKeyCode) {
            // Posting moves the focus only after this key event has finished dispatching.
            // Returning true stops the default focus search.
            gridChannels.post { focusLastSelectedChannel() }
            return true
        }
        return false
    }

    // Ripristina il focus sull'ultimo canale selezionato (o sul primo se non più valido)
    private fun focusLastSelectedChannel() {
        if ((gridChannels.adapter?.itemCount ?: 0) > 0) {
            // The saved index may point past the end if the list has shrunk, so it falls back to
            // the first channel.
            val position = if (lastSelectedChannelIndex < (gridChannels.adapter?.itemCount ?: 0)) lastSelectedChannelIndex else 0
            val view = gridChannels.layoutManager?.findViewByPosition(position)
            if (view != null) {
                view.requestFocus()
                return
            }
            // The target row is not laid out yet. Scroll to it, then retry once after the next
            // layout pass.
            gridChannels.scrollToPosition(position)
            gridChannels.post { focusChannelAt(position) }
            return
        }
        gridChannels.requestFocus()
    }

    /**
     * This is the single retry: if the row is still missing, focus goes to the grid itself rather
     * than looping.
     */
    private fun focusChannelAt(position: Int) {
        val view = gridChannels.layoutManager?.findViewByPosition(position)
        if (view != null) {
            view.requestFocus()
            return
        }
        gridChannels.requestFocus()
    }

    private fun onKeyFocusCategories(targetKeyCode: Int, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == targetKeyCode) {
            listCategories.post { focusSelectedCategory() }
            return true
        }
        return false
    }

    private fun focusSelectedCategory() {
        // The adapter may not be set up yet, so the first category is used then.
        val selectedPosition = if (::categoryAdapter.isInitialized) categoryAdapter.selectedPosition else 0
        val view = listCategories.layoutManager?.findViewByPosition(selectedPosition)
        if (view != null) {
            view.requestFocus()
            return
        }
        listCategories.scrollToPosition(selectedPosition)
        listCategories.post { focusCategoryAt(selectedPosition) }
    }

    private fun focusCategoryAt(position: Int) {
        val view = listCategories.layoutManager?.findViewByPosition(position)
        if (view != null) {
            view.requestFocus()
            return
        }
        listCategories.requestFocus()
    }

    // ══════════════════════════════════════════════════════════════════════
    // ANTEPRIMA
    // ══════════════════════════════════════════════════════════════════════
    private fun onPreviewClick(view: View) {
        currentPreviewChannel?.let { playChannelFullscreen(it) }
    }

    // OK / Invio sull'anteprima equivalgono a un click
    private fun onPreviewKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only ACTION_DOWN is handled, so one press does not click twice.
        if (event.action == KeyEvent.ACTION_DOWN &&
            (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
        ) {
            view.performClick()
            return true
        }
        return false
    }

    private fun onPreviewFocusChange(view: View, hasFocus: Boolean) {
        previewFocusBorder.setBackgroundResource(
            if (hasFocus) R.drawable.live_bg_preview_focused else R.drawable.live_bg_preview_border
        )
    }

    // Riavvia l'anteprima al ritorno sull'activity, se ancora attiva
    private fun resumePreview() {
        // This avoids starting playback on an activity that is closing or already destroyed.
        if (!isDestroyed && !isFinishing) {
            currentPreviewChannel?.let { playChannelInPreview(it) }
        }
    }
}
