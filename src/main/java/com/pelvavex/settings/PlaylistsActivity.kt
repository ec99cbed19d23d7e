/*
 * Lists the playlists registered for this device and lets the user connect to, reload, add, edit
 * or delete them, and checks Xtream-style accounts for expiry. onCreate reads the MAC address and
 * device key from encrypted preferences, falling back to intent extras, and wires the fixed
 * buttons. fetchPlaylistsFast then loads the list through a Retrofit client whose base URL comes
 * from a native method, and displayPlaylists renders it. Tapping an item opens an options dialog
 * whose actions lead to handlePlaylistConnection, the add and edit dialogs, the first-time loading
 * dialog or deletion, with the longer work run by helpers inside lifecycleScope coroutines. The
 * saved playlist id in the identity preferences is shared state: the grid reads it to mark the
 * connected item, and the connect and reload paths write it.
 */
package com.pelvavex.settings

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.pelvavex.R

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import unnamed.urlHost

/**
 * The native library behind getApiBaseUrl and getApiSecretKey is loaded by the companion object's
 * init block, which runs when this class is initialized and so before any instance can call those
 * external methods.
 */
class PlaylistsActivity : BaseActivity() {

    /**
     * Built on first use, so the privacy-mode setting is read once per activity instance. Changing
     * the setting later has no effect on a client this instance has already built; only new
     * instances pick it up.
     */
    private val privacyEnabledHttpClient: OkHttpClient by lazy {
        createPrivacyHttpClient()
    }

    /**
     * Standalone DNS-over-HTTPS resolver, used in this class only by checkIfXtreamExpired for its
     * manual host substitution. The two bootstrap addresses let it reach the resolver endpoint
     * without asking the system DNS for that endpoint's own name. Its bootstrap client carries
     * only the user-agent interceptor and OkHttp's default timeouts.
     */
    private val dnsResolver: DnsOverHttps by lazy {
        val bootstrapClient = OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor())
            .build()

        DnsOverHttps.Builder()
            .client(bootstrapClient)
            .url("https://cloudflare-dns.com/dns-query".toHttpUrl())
            .bootstrapDnsHosts(
                InetAddress.getByName("1.1.1.1"),
                InetAddress.getByName("1.0.0.1")
            )
            .build()
    }

    /**
     * Builds the client that retrofitInstance uses. The setting is stored as a string, so privacy
     * mode is on only for the exact value "yes"; a missing key defaults to "no" and any other text
     * also leaves it off.
     */
    private fun createPrivacyHttpClient(): OkHttpClient {
        val sharedPref = getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
        val isPrivacyMode = sharedPref.getString("PRIVACY_MODE_ENABLED", "no") == "yes"

        // UserAgentInterceptor is always added; DNS over HTTPS is added only when privacy mode is
        // on.
        val builder = OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor())
            .connectTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)

        if (isPrivacyMode) {
            // The resolver gets its own plain client because the client being built here cannot
            // serve as the transport for the DNS it is being configured with.
            val bootstrapClient = OkHttpClient.Builder()
                .addInterceptor(UserAgentInterceptor())
                .build()

            val dns = DnsOverHttps.Builder()
                .client(bootstrapClient)
                .url("https://cloudflare-dns.com/dns-query".toHttpUrl())
                .bootstrapDnsHosts(
                    InetAddress.getByName("1.1.1.1"),
                    InetAddress.getByName("1.0.0.1")
                )
                .build()

            // From here on, every host name this client resolves goes through the DNS-over-HTTPS
            // resolver instead of the system resolver.
            builder.dns(dns)
        }

        return builder.build()
    }

    /**
     * Lazy, so the native base URL is fetched and the HTTP client is built only when the first API
     * interface is created. Each later call to create reuses this same base URL, client and Gson
     * converter.
     */
    private val retrofitInstance: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(getApiBaseUrl())
            .client(privacyEnabledHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Truncates toward zero: 8 dp at density 2.0 gives 16 px, while 3 dp at density 1.5 gives 4.5,
     * which becomes 4.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    private fun fetchAndDisplayBanner() {
        val bannerWrapper: FrameLayout? = findViewById(R.id.layout_banner_wrapper)
        val bannerImage: ImageView? = findViewById(R.id.banner_image)

        // If the layout lacks either banner view, nothing is requested and the banner area stays
        // as the layout defines it.
        if (bannerWrapper == null || bannerImage == null) return

        val apiInterface = retrofitInstance.create(PlaylistsApi::class.java)

        // lifecycleScope cancels this coroutine when the activity is destroyed, so an unfinished
        // banner load does not outlive the screen.
        lifecycleScope.launch {
            loadBanner(bannerImage, bannerWrapper, this@PlaylistsActivity, apiInterface)
        }
    }

    /**
     * Returns true only when the server positively reports the account as unusable: HTTP 401, auth
     * 0, status Expired or Banned, or an exp_date in the past. Every other outcome returns false,
     * including missing credentials, other HTTP codes, unparseable bodies and network errors. The
     * connection is a blocking HttpURLConnection and this method does not switch dispatchers, so
     * the caller chooses the thread it runs on.
     */
    suspend fun checkIfXtreamExpired(playlistUrl: String): Boolean {
        return try {
            // Removes all whitespace, not only at the ends, so "username=a b" becomes
            // "username=ab" before parsing.
            val cleanUrl = playlistUrl.trim().replace("\\s+".toRegex(), "")
            val urlObj = URL(cleanUrl)

            val pathBeforeGetPhp = urlObj.path.substringBefore("get.php").removeSuffix("/")
            val protocol = urlObj.protocol
            // authority rather than host, so a port such as ":8080" stays in the base URL.
            val host = urlObj.authority
            val baseUrl = "$protocol://$host$pathBeforeGetPhp"

            var username = ""
            var password = ""
            // A URL with no query yields one empty parameter, which fails the two-part check
            // below, so both credentials stay empty.
            val queryParams = (urlObj.query ?: "").split("&")

            for (param in queryParams) {
                // A value that itself contains '=' splits into more than two parts and is skipped.
                // If a key repeats, its last occurrence wins. Key matching ignores case, so
                // "UserName=" also counts.
                val pair = param.split("=")
                if (pair.size == 2) {
                    // The value is percent-decoded and then stripped of any whitespace the
                    // decoding produced, so "a%20b" ends up as "ab".
                    if (pair[0].lowercase() == "username") username = URLDecoder.decode(pair[1], "UTF-8").replace("\\s+".toRegex(), "")
                    if (pair[0].lowercase() == "password") password = URLDecoder.decode(pair[1], "UTF-8").replace("\\s+".toRegex(), "")
                }
            }

            // Without both credentials there is nothing to ask the API, so the playlist is treated
            // as not expired.
            if (username.isEmpty() || password.isEmpty()) return false

            // The decoded values are re-encoded for the new query, so "a+b" in the source decodes
            // to "a b" and then becomes "a+b" again.
            val encodedUser = URLEncoder.encode(username, "UTF-8")
            val encodedPass = URLEncoder.encode(password, "UTF-8")
            val apiUrl = "$baseUrl/player_api.php?username=$encodedUser&password=$encodedPass"

            var actualRequestUrl = apiUrl
            val sharedPref = getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
            val isPrivacyMode = sharedPref.getString("PRIVACY_MODE_ENABLED", "no") == "yes"

            // In privacy mode the host is resolved through DNS over HTTPS and swapped for its IP
            // in the request URL; an https server keeps its name, which its certificate names. If
            // the lookup fails or returns nothing, the original URL is used.
            if (isPrivacyMode) {
                try {
                    val originalHost = Uri.parse(apiUrl).host
                    if (originalHost != null && !apiUrl.startsWith("https:")) {
                        // Only the first resolved address is used, an IPv6 one in brackets; a null
                        // hostAddress keeps the host name.
                        dnsResolver.lookup(originalHost).takeIf { it.isNotEmpty() }?.get(0)?.let { ipAddress ->
                            actualRequestUrl = apiUrl.replaceFirst(originalHost, ipAddress.urlHost() ?: originalHost)
                        }
                    }
                } catch (e: Exception) {
                    // Fall back to the original URL
                }
            }

            val connection = (URL(actualRequestUrl).openConnection() as HttpURLConnection).apply {
                // The Host header carries the original name even when the URL now holds an IP
                // address, so the server can still tell which site was requested.
                Uri.parse(apiUrl).host?.let { setRequestProperty("Host", it) }
                setRequestProperty("User-Agent", "TVPlusPro")
                // Eight-second limits for connecting and for each read. A timeout throws, which
                // the outer catch turns into false.
                connectTimeout = 8000
                readTimeout = 8000
            }

            // Only 401 and 200 are examined. A 401 counts as rejected credentials, and any other
            // status is treated as not expired.
            when (connection.responseCode) {
                401 -> return true
                200 -> {
                    // The whole body is read into memory as one string; use closes the reader
                    // afterwards.
                    val textResponse = connection.inputStream.bufferedReader().use { it.readText() }

                    // These substring checks run before any JSON parsing, so a body that is not
                    // valid JSON can still be flagged. They cover compact JSON, a quoted "0" and
                    // one space after the colon, but no other spacing.
                    if (textResponse.contains("\"auth\":0") || textResponse.contains("\"auth\":\"0\"") || textResponse.contains("\"auth\": 0")) {
                        return true
                    }

                    // Case-insensitive match on the status field in compact form, anywhere in the
                    // body.
                    if (textResponse.contains("\"status\":\"Expired\"", ignoreCase = true) ||
                        textResponse.contains("\"status\":\"Banned\"", ignoreCase = true)) {
                        return true
                    }

                    // A structured pass over user_info catches spellings that the substring checks
                    // above miss.
                    try {
                        val jsonObj = JSONObject(textResponse)
                        val userInfo = jsonObj.optJSONObject("user_info")
                        if (userInfo != null) {
                            // The default "1" means a missing auth field is never read as a
                            // failure.
                            val authStatus = userInfo.optString("auth", "1")
                            val accountStatus = userInfo.optString("status", "")
                            val expDateStr = userInfo.optString("exp_date", "")

                            if (authStatus == "0") return true
                            if (accountStatus.equals("Expired", ignoreCase = true) || accountStatus.equals("Banned", ignoreCase = true)) return true

                            // exp_date can arrive as an empty string or the literal "null". Only a
                            // positive numeric value is compared, in seconds, with the current
                            // time truncated to whole seconds. A value of 0, a negative value or
                            // non-numeric text is treated as no expiry.
                            if (expDateStr.isNotEmpty() && expDateStr != "null") {
                                val expTimestamp = expDateStr.toLongOrNull()
                                if (expTimestamp != null && expTimestamp > 0) {
                                    val currentTimeStamp = System.currentTimeMillis() / 1000L
                                    if (expTimestamp < currentTimeStamp) return true
                                }
                            }
                        }
                    } catch (jsonEx: Exception) {
                        // Reached only when the body is not valid JSON. The pattern accepts
                        // exp_date digits with or without quotes and uses only the first match; a
                        // JSON body that simply lacks user_info never gets this fallback.
                        val expPattern = Pattern.compile("\"exp_date\":\"?(\\d+)\"?")
                        val expMatcher = expPattern.matcher(textResponse)
                        if (expMatcher.find()) {
                            val expTimestamp = expMatcher.group(1)?.toLongOrNull()
                            if (expTimestamp != null && expTimestamp > 0) {
                                val currentTimeStamp = System.currentTimeMillis() / 1000L
                                if (expTimestamp < currentTimeStamp) return true
                            }
                        }
                    }

                    // No expiry signal was found in a 200 response.
                    false
                }
                else -> false
            }
        } catch (e: Exception) {
            // Any exception, from a malformed URL to DNS or socket failures, makes the playlist
            // count as not expired.
            false
        }
    }

    /**
     * Rebuilds the dynamic playlist tiles in the grid from the given list. An empty list removes
     * all dynamic tiles and leaves only the fixed children.
     */
    private fun displayPlaylists(playlists: List<PlaylistItem>) {
        val grid = findViewById<GridLayout>(R.id.container_playlists_grid) ?: return
        // The first three grid children stay in place and only views after them are removed. For
        // example, with 5 children, removeViews(3, 2) drops the last two before the new tiles are
        // added.
        if (grid.childCount > 3) grid.removeViews(3, grid.childCount - 3)

        val identityPrefs = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
        // The stored id is trimmed, and a null result becomes "", which never equals a generated
        // id because every generated id contains an underscore.
        val savedPlaylistId = identityPrefs.getString("SAVED_PLAYLIST_ID", "")?.trim() ?: ""
        val staticAddBox = findViewById<View>(R.id.btn_add_playlist_static)
        // Each tile copies the layout height of the fixed add button so rows line up; 90 dp is
        // used when that view or its layout params are missing.
        val requiredItemHeight = staticAddBox?.layoutParams?.height ?: dpToPx(90)

        playlists.forEach { item ->
            val itemLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.playlist_bg_playlist_item)
                setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
                gravity = Gravity.CENTER
                isClickable = true
                isFocusable = true
                isFocusableInTouchMode = false
                // Width 0 with a weight-1 column spec makes all columns share the row width
                // equally.
                layoutParams = GridLayout.LayoutParams().apply {
                    width = 0
                    height = requiredItemHeight
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
                }
            }

            // Identity is the server id plus the Java hash of the name. For id "7" and name "a",
            // whose hashCode is 97, this gives "7_97". Renaming a playlist therefore changes its
            // id, so it no longer matches the saved one.
            val playlistUniqueId = "${item.id}_${item.playlist_name.hashCode()}"
            // The connected state is captured once per tile. The tile's status text and color
            // change only when the list is rebuilt.
            val isCurrentlyConnected = savedPlaylistId == playlistUniqueId

            val nameText = TextView(this).apply {
                text = item.playlist_name
                textSize = 15f
                setTextColor(ContextCompat.getColor(context, R.color.playlist_tv_playlist_text_color))
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                textAlignment = View.TEXT_ALIGNMENT_CENTER
                maxLines = 2
            }

            val subText = TextView(this).apply {
                text = if (isCurrentlyConnected) getString(R.string.status_connected) else getString(R.string.status_click_to_connect)
                setTextColor(if (isCurrentlyConnected) Color.parseColor("#00E676") else Color.parseColor("#888888"))
                textSize = 11f
                setPadding(0, dpToPx(6), 0, 0)
                gravity = Gravity.CENTER
            }

            // Focus gives the tile a gold-bordered translucent background, turns both texts gold
            // and scales them up by 10%. Losing focus restores the drawable, the name color and
            // the connected or idle status color.
            itemLayout.setOnFocusChangeListener { v, hasFocus ->
                nameText.isSelected = hasFocus
                subText.isSelected = hasFocus
                if (hasFocus) {
                    GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        // Corner radius and stroke are in dp, so a density of 2.0 gives a 24 px
                        // radius and a 4 px border.
                        cornerRadius = 12f * itemLayout.resources.displayMetrics.density
                        setColor(Color.parseColor("#33FFFFFF"))
                        setStroke((2f * itemLayout.resources.displayMetrics.density).toInt(), Color.parseColor("#FFD700"))
                        v.background = this
                    }
                    nameText.setTextColor(Color.parseColor("#FFD700"))
                    subText.setTextColor(Color.parseColor("#FFD700"))
                    nameText.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
                    subText.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
                } else {
                    v.background = null
                    v.setBackgroundResource(R.drawable.playlist_bg_playlist_item)
                    nameText.setTextColor(ContextCompat.getColor(itemLayout.context, R.color.playlist_tv_playlist_text_color))
                    subText.setTextColor(if (isCurrentlyConnected) Color.parseColor("#00E676") else Color.parseColor("#888888"))
                    nameText.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    subText.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                }
            }

            itemLayout.addView(nameText)
            itemLayout.addView(subText)
            // The grid and this tile view are passed along so the delete action can work on this
            // exact tile.
            itemLayout.setOnClickListener { showPlaylistOptionsDialog(item, identityPrefs, grid, itemLayout) }
            grid.addView(itemLayout)
        }
    }

    /**
     * Network work runs on the IO dispatcher. Rendering resumes on the main thread because
     * lifecycleScope coroutines start on the main dispatcher.
     */
    fun fetchPlaylistsFast(macAddress: String, deviceKey: String) {
        val apiInterface = retrofitInstance.create(PlaylistsApi::class.java)

        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    apiInterface.getPlaylistsFast(macAddress, deviceKey)
                }
                // Any status other than "success" clears the dynamic tiles. A null playlist list
                // in a success response does the same.
                if (response.status == "success") {
                    displayPlaylists(response.playlists ?: emptyList())
                } else {
                    displayPlaylists(emptyList())
                }
            } catch (e: Exception) {
                Toast.makeText(this@PlaylistsActivity, getString(R.string.toast_network_error_playlists), Toast.LENGTH_SHORT).show()
                displayPlaylists(emptyList())
            }
        }
    }

    /**
     * Stores nothing for regular playlists and hands them to connectPlaylist. Only the demo
     * playlist is written to preferences and launched directly from here.
     */
    fun handlePlaylistConnection(playlist: PlaylistItem, sharedPreferences: SharedPreferences) {
        // Only the ends are trimmed here, whereas the add and edit dialogs strip all whitespace
        // from URLs they build.
        val cleanUrl = playlist.playlist_url.trim()

        // The demo id "demo_12345" maps to a fixed id. Every other playlist uses the same
        // id-plus-name-hash form as the grid, for example "7_97".
        val playlistUniqueId = if (playlist.id == "demo_12345") {
            "demo_playlist_12345"
        } else {
            "${playlist.id}_${playlist.playlist_name.hashCode()}"
        }

        val currentSavedId = sharedPreferences.getString("SAVED_PLAYLIST_ID", "")?.trim() ?: ""
        // True when this playlist is the one last saved as connected. The demo's fixed id lacks
        // the underscore-hash form, so it never matches a grid tile.
        val isAlreadyLoaded = currentSavedId == playlistUniqueId

        // The demo skips any network check: it saves itself as the current playlist and opens
        // MainActivity without a background sync.
        if (playlistUniqueId == "demo_playlist_12345") {
            sharedPreferences.edit().apply {
                putString("SAVED_PLAYLIST_URL", cleanUrl)
                putString("SAVED_PLAYLIST_ID", playlistUniqueId)
                putString("SAVED_PLAYLIST_NAME", playlist.playlist_name)
                apply()
            }

            val intent = Intent(this@PlaylistsActivity, MainActivity::class.java).apply {
                putExtra("PLAYLIST_URL", cleanUrl)
                putExtra("PLAYLIST_UNIQUE_ID", playlistUniqueId)
                putExtra("NEEDS_BACKGROUND_SYNC", false)
                // If this playlist is already loaded, the existing MainActivity is brought forward
                // and this screen stays. Otherwise the task is cleared for a fresh start and this
                // activity finishes.
                if (isAlreadyLoaded) {
                    addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                } else {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
            }
            startActivity(intent)
            if (!isAlreadyLoaded) finish()
            return
        }

        // Regular playlists continue asynchronously with the already-computed URL, unique id and
        // loaded flag.
        lifecycleScope.launch {
            connectPlaylist(sharedPreferences, isAlreadyLoaded, cleanUrl, playlistUniqueId, playlist)
        }
    }

    /**
     * Builds the add dialog from the shared layout. M3U is the default tab, and submission is
     * handed to submitAddPlaylist in a coroutine.
     */
    private fun showAddPlaylistDialog(macAddress: String, deviceKey: String) {
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_add_playlist)
        // A full-screen window with a transparent background lets the layout's own drawables form
        // the visible dialog.
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val btnBackDialog = dialog.findViewById<ImageView>(R.id.btn_back_dialog)
        val tvDialogMac = dialog.findViewById<TextView>(R.id.tv_dialog_mac)
        val tabM3u = dialog.findViewById<TextView>(R.id.tab_m3u)
        val tabXtream = dialog.findViewById<TextView>(R.id.tab_xtream)
        val layoutM3uForm = dialog.findViewById<LinearLayout>(R.id.layout_m3u_form)
        val layoutXtreamForm = dialog.findViewById<LinearLayout>(R.id.layout_xtream_form)

        val etM3uName = dialog.findViewById<EditText>(R.id.et_m3u_name)
        val etM3uUrl = dialog.findViewById<EditText>(R.id.et_m3u_url)
        val etXtreamName = dialog.findViewById<EditText>(R.id.et_xtream_name)
        val etXtreamUrl = dialog.findViewById<EditText>(R.id.et_xtream_url)
        val etXtreamUser = dialog.findViewById<EditText>(R.id.et_xtream_user)
        val etXtreamPass = dialog.findViewById<EditText>(R.id.et_xtream_pass)
        // Visible-password variation shows the password as plain text; the text class must be
        // combined with it for the variation to apply.
        etXtreamPass.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
        val btnSubmit = dialog.findViewById<Button>(R.id.btn_submit_playlist)

        tvDialogMac.text = macAddress
        btnBackDialog.setOnClickListener { dialog.dismiss() }

        val scale = resources.displayMetrics.density
        // Gives each field a gold 2 dp border while focused and a plain translucent dark box
        // otherwise. Both states are rebuilt as new drawables on each change.
        fun configureEditTextFocus(editText: EditText) {
            editText.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 8f * scale
                        setStroke((2f * scale).toInt(), Color.parseColor("#FFD700"))
                        setColor(Color.parseColor("#4D000000"))
                    }
                } else {
                    v.background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = scale * 8f
                        setColor(Color.parseColor("#4D000000"))
                    }
                }
            }
        }
        configureEditTextFocus(etM3uName)
        configureEditTextFocus(etM3uUrl)
        configureEditTextFocus(etXtreamName)
        configureEditTextFocus(etXtreamUrl)
        configureEditTextFocus(etXtreamUser)
        configureEditTextFocus(etXtreamPass)

        // Focus draws a rounded gold-bordered highlight; unfocused, the back button returns to a
        // transparent background.
        btnBackDialog.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 18f * scale
                    setColor(Color.parseColor("#33FFFFFF"))
                    setStroke((2f * scale).toInt(), Color.parseColor("#FFD700"))
                }
            } else {
                view.background = null
                view.setBackgroundResource(android.R.color.transparent)
            }
        }

        // Focus highlight of a tab; the unfocused text color depends on whether the tab is active
        fun setupTabFocus(tab: TextView, isActive: Boolean) {
            tab.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 8f * scale
                        setColor(Color.parseColor("#33FFFFFF"))
                        setStroke((2f * scale).toInt(), Color.parseColor("#FFD700"))
                    }
                    (v as TextView).setTextColor(Color.parseColor("#FFD700"))
                } else {
                    v.background = null
                    v.setBackgroundColor(Color.TRANSPARENT)
                    (v as TextView).setTextColor(if (isActive) Color.WHITE else Color.parseColor("#888888"))
                }
            }
        }
        // The initial listeners match the default state, in which the M3U tab is active.
        setupTabFocus(tabM3u, true)
        setupTabFocus(tabXtream, false)

        // Shared by the tab clicks and the submit click through closures; submit reads it at click
        // time to decide which form to read.
        var isM3uSelected = true

        // The focus listeners are registered again on every switch because each listener captures
        // isActive when it is set. Without this, an unfocused tab would regain the color it had at
        // dialog creation.
        fun setupTabs(m3uActive: Boolean) {
            isM3uSelected = m3uActive
            if (m3uActive) {
                tabM3u.setTextColor(Color.WHITE)
                tabXtream.setTextColor(Color.parseColor("#888888"))
                layoutM3uForm.visibility = View.VISIBLE
                layoutXtreamForm.visibility = View.GONE
                setupTabFocus(tabM3u, true)
                setupTabFocus(tabXtream, false)
            } else {
                tabM3u.setTextColor(Color.parseColor("#888888"))
                tabXtream.setTextColor(Color.WHITE)
                layoutM3uForm.visibility = View.GONE
                layoutXtreamForm.visibility = View.VISIBLE
                setupTabFocus(tabM3u, false)
                setupTabFocus(tabXtream, true)
            }
        }

        tabM3u.setOnClickListener { setupTabs(true) }
        tabXtream.setOnClickListener { setupTabs(false) }

        // Clearing the tint lets the GradientDrawable below show its own color instead of the
        // theme's button tint.
        btnSubmit.backgroundTintList = null
        val buttonBg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 12f * scale
            setColor(Color.parseColor("#00008B"))
        }
        btnSubmit.background = buttonBg

        // Focus only adds a 3 dp gold stroke; the fill and white text stay the same in both
        // states.
        btnSubmit.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 12f * scale
                    setColor(Color.parseColor("#00008B"))
                    setStroke((3f * scale).toInt(), Color.parseColor("#FFD700"))
                }
                (v as Button).setTextColor(Color.WHITE)
            } else {
                v.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = scale * 12f
                    setColor(Color.parseColor("#00008B"))
                }
                (v as Button).setTextColor(Color.WHITE)
            }
        }

        btnSubmit.setOnClickListener {
            val playlistName: String
            var playlistUrl: String
            if (isM3uSelected) {
                playlistName = etM3uName.text.toString().trim()
                // All whitespace is removed from the URL, while the name is only trimmed at its
                // ends.
                playlistUrl = etM3uUrl.text.toString().replace("\\s+".toRegex(), "")
                if (playlistName.isEmpty() || playlistUrl.isEmpty()) {
                    Toast.makeText(this, getString(R.string.toast_please_fill_all_fields), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (!playlistUrl.startsWith("http://") && !playlistUrl.startsWith("https://")) {
                    playlistUrl = "http://$playlistUrl"
                }
            } else {
                playlistName = etXtreamName.text.toString().trim()
                val serverUrl = etXtreamUrl.text.toString().replace("\\s+".toRegex(), "").removeSuffix("/")
                val username = etXtreamUser.text.toString().trim()
                val password = etXtreamPass.text.toString().trim()
                if (playlistName.isEmpty() || serverUrl.isEmpty() || username.isEmpty() || password.isEmpty()) {
                    Toast.makeText(this, getString(R.string.toast_please_fill_all_fields), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val baseUrl = if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) "http://$serverUrl" else serverUrl
                // Credentials are form-encoded, so a space becomes "+" and "&" becomes "%26",
                // which keeps them from breaking the query. An encoding failure shows a toast and
                // leaves the dialog open.
                playlistUrl = try {
                    "$baseUrl/get.php?username=" + URLEncoder.encode(username, "UTF-8") + "&password=" +
                        URLEncoder.encode(password, "UTF-8") + "&type=m3u_plus&output=ts"
                } catch (e: Exception) {
                    Toast.makeText(this, getString(R.string.toast_error_encoding_url), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }
            // The button is disabled before the coroutine starts, so repeated clicks cannot submit
            // the same playlist twice.
            btnSubmit.isEnabled = false
            btnSubmit.text = getString(R.string.btn_adding)
            // NO_WRAP keeps the Base64 text on one line with no inserted line breaks.
            val encodedUrl = Base64.encodeToString(playlistUrl.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            val apiInterface = retrofitInstance.create(PlaylistsApi::class.java)
            // A val snapshot of the mutable URL is what the coroutine receives.
            val finalUrl = playlistUrl
            lifecycleScope.launch {
                // isM3uSelected is read at click time and tells submitAddPlaylist which tab
                // produced the URL.
                submitAddPlaylist(playlistName, finalUrl, encodedUrl, isM3uSelected, macAddress, deviceKey, btnSubmit, dialog, apiInterface)
            }
        }
        dialog.show()
    }

    /**
     * Reuses the add-playlist layout for editing: it retitles the header, pre-fills both forms
     * from the old values and sends the result with the playlist id to submitEditPlaylist.
     */
    private fun showEditPlaylistDialog(playlistId: String, oldName: String, oldUrl: String, isXtream: Boolean, macAddress: String, deviceKey: String) {
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_add_playlist)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val btnBackDialog = dialog.findViewById<ImageView>(R.id.btn_back_dialog)
        val tvDialogMac = dialog.findViewById<TextView>(R.id.tv_dialog_mac)

        try {
            // The header title is found by position as the second child of the back button's
            // parent, and only if that parent is a RelativeLayout holding a TextView there;
            // otherwise the title stays unchanged.
            val headerLayout = btnBackDialog.parent
            if (headerLayout is RelativeLayout) {
                val possibleTextView = headerLayout.getChildAt(1)
                if (possibleTextView is TextView) {
                    possibleTextView.text = getString(R.string.edit_playlist_title)
                }
            }
        } catch (e: Exception) {
            // The header title stays unchanged
        }

        val tabM3u = dialog.findViewById<TextView>(R.id.tab_m3u)
        val tabXtream = dialog.findViewById<TextView>(R.id.tab_xtream)
        val layoutM3uForm = dialog.findViewById<LinearLayout>(R.id.layout_m3u_form)
        val layoutXtreamForm = dialog.findViewById<LinearLayout>(R.id.layout_xtream_form)

        val etM3uName = dialog.findViewById<EditText>(R.id.et_m3u_name)
        val etM3uUrl = dialog.findViewById<EditText>(R.id.et_m3u_url)
        val etXtreamUrl = dialog.findViewById<EditText>(R.id.et_xtream_url)
        val etXtreamUser = dialog.findViewById<EditText>(R.id.et_xtream_user)
        val etXtreamPass = dialog.findViewById<EditText>(R.id.et_xtream_pass)
        val etXtreamName = dialog.findViewById<EditText>(R.id.et_xtream_name)
        etXtreamPass.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT

        val btnSubmit = dialog.findViewById<Button>(R.id.btn_submit_playlist)

        tvDialogMac.text = macAddress
        // Set before any tab logic, so the button reads as a save action from the start.
        btnSubmit.text = getString(R.string.btn_save_changes)
        btnBackDialog.setOnClickListener { dialog.dismiss() }

        val scale = resources.displayMetrics.density

        fun configureEditTextFocus(editText: EditText) {
            editText.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 8f * scale
                        setStroke((2f * scale).toInt(), Color.parseColor("#FFD700"))
                        setColor(Color.parseColor("#4D000000"))
                    }
                } else {
                    v.background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = scale * 8f
                        setColor(Color.parseColor("#4D000000"))
                    }
                }
            }
        }

        configureEditTextFocus(etM3uName)
        configureEditTextFocus(etM3uUrl)
        configureEditTextFocus(etXtreamName)
        configureEditTextFocus(etXtreamUrl)
        configureEditTextFocus(etXtreamUser)
        configureEditTextFocus(etXtreamPass)

        btnBackDialog.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 18f * scale
                    setColor(Color.parseColor("#33FFFFFF"))
                    setStroke((2f * scale).toInt(), Color.parseColor("#FFD700"))
                }
            } else {
                view.background = null
                view.setBackgroundResource(android.R.color.transparent)
            }
        }

        // Focus highlight of a tab; the unfocused text color depends on whether the tab is active
        fun setupTabFocus(tab: TextView, isActive: Boolean) {
            tab.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 8f * scale
                        setColor(Color.parseColor("#33FFFFFF"))
                        setStroke((2f * scale).toInt(), Color.parseColor("#FFD700"))
                    }
                    (v as TextView).setTextColor(Color.parseColor("#FFD700"))
                } else {
                    v.background = null
                    v.setBackgroundColor(Color.TRANSPARENT)
                    (v as TextView).setTextColor(if (isActive) Color.WHITE else Color.parseColor("#888888"))
                }
            }
        }

        var isM3uSelected = true

        fun setupTabs(m3uActive: Boolean) {
            isM3uSelected = m3uActive
            if (m3uActive) {
                tabM3u.setTextColor(Color.WHITE)
                tabXtream.setTextColor(Color.parseColor("#888888"))
                layoutM3uForm.visibility = View.VISIBLE
                layoutXtreamForm.visibility = View.GONE
                setupTabFocus(tabM3u, true)
                setupTabFocus(tabXtream, false)
            } else {
                tabM3u.setTextColor(Color.parseColor("#888888"))
                tabXtream.setTextColor(Color.WHITE)
                layoutM3uForm.visibility = View.GONE
                layoutXtreamForm.visibility = View.VISIBLE
                setupTabFocus(tabM3u, false)
                setupTabFocus(tabXtream, true)
            }
        }

        tabM3u.setOnClickListener { setupTabs(true) }
        tabXtream.setOnClickListener { setupTabs(false) }

        // The old URL goes into the M3U form unchanged, and the name is copied into both forms, so
        // switching tabs keeps it.
        etM3uName.setText(oldName)
        etM3uUrl.setText(oldUrl)
        etXtreamName.setText(oldName)

        var isDetectedAsXtream = false
        try {
            val urlObj = URL(oldUrl)
            val pathBeforeGetPhp = urlObj.path.substringBefore("get.php").removeSuffix("/")
            val baseUrl = "${urlObj.protocol}://${urlObj.authority}$pathBeforeGetPhp"

            var username = ""
            var password = ""
            val queryParams = urlObj.query?.split("&") ?: emptyList()

            for (param in queryParams) {
                val pair = param.split("=")
                if (pair.size == 2) {
                    if (pair[0].lowercase() == "username") username = URLDecoder.decode(pair[1], "UTF-8")
                    if (pair[0].lowercase() == "password") password = URLDecoder.decode(pair[1], "UTF-8")
                }
            }

            // baseUrl always contains "://" and so is never empty; detection really depends on
            // both credentials being present.
            if (baseUrl.isNotEmpty() && username.isNotEmpty() && password.isNotEmpty()) {
                isDetectedAsXtream = true
                etXtreamUrl.setText(baseUrl)
                etXtreamUser.setText(username)
                etXtreamPass.setText(password)
            }
        } catch (e: Exception) {
            // An unparseable old URL leaves the Xtream fields empty and counts as M3U.
            isDetectedAsXtream = false
        }

        // Stored value tells whether the playlist was saved from the M3U tab
        val tabPrefs = getSharedPreferences("TVPLUSPRO_PLAYLIST_TYPES", Context.MODE_PRIVATE)
        // A value stored under the old URL wins. Without one, a URL that yielded both credentials
        // opens on the Xtream tab and anything else opens on M3U.
        val savedIsM3u = tabPrefs.getBoolean(oldUrl, !isDetectedAsXtream)
        // Calling setupTabs here also re-registers the tab focus listeners for the chosen state
        // and shows the matching form.
        setupTabs(savedIsM3u)

        btnSubmit.backgroundTintList = null
        val buttonBg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 12f * scale
            setColor(Color.parseColor("#00008B"))
        }
        btnSubmit.background = buttonBg

        btnSubmit.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 12f * scale
                    setColor(Color.parseColor("#00008B"))
                    setStroke((3f * scale).toInt(), Color.parseColor("#FFD700"))
                }
                (v as Button).setTextColor(Color.WHITE)
            } else {
                v.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = scale * 12f
                    setColor(Color.parseColor("#00008B"))
                }
                (v as Button).setTextColor(Color.WHITE)
            }
        }

        // Builds the URL exactly as the add dialog does. The result goes to submitEditPlaylist
        // together with the original playlistId, so the server entry is updated rather than
        // duplicated.
        btnSubmit.setOnClickListener {
            val playlistName: String
            var playlistUrl: String
            if (isM3uSelected) {
                playlistName = etM3uName.text.toString().trim()
                playlistUrl = etM3uUrl.text.toString().replace("\\s+".toRegex(), "")
                if (playlistName.isEmpty() || playlistUrl.isEmpty()) {
                    Toast.makeText(this, getString(R.string.toast_please_fill_all_fields), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (!playlistUrl.startsWith("http://") && !playlistUrl.startsWith("https://")) {
                    playlistUrl = "http://$playlistUrl"
                }
            } else {
                playlistName = etXtreamName.text.toString().trim()
                val serverUrl = etXtreamUrl.text.toString().replace("\\s+".toRegex(), "").removeSuffix("/")
                val username = etXtreamUser.text.toString().trim()
                val password = etXtreamPass.text.toString().trim()
                if (playlistName.isEmpty() || serverUrl.isEmpty() || username.isEmpty() || password.isEmpty()) {
                    Toast.makeText(this, getString(R.string.toast_please_fill_all_fields), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val baseUrl = if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) "http://$serverUrl" else serverUrl
                playlistUrl = try {
                    "$baseUrl/get.php?username=" + URLEncoder.encode(username, "UTF-8") + "&password=" +
                        URLEncoder.encode(password, "UTF-8") + "&type=m3u_plus&output=ts"
                } catch (e: Exception) {
                    Toast.makeText(this, getString(R.string.toast_error_encoding_url), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }
            btnSubmit.isEnabled = false
            // The button is disabled and relabelled before the coroutine starts, so a second click
            // cannot send a duplicate edit.
            btnSubmit.text = getString(R.string.btn_saving)
            val encodedUrl = Base64.encodeToString(playlistUrl.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            val apiInterface = retrofitInstance.create(PlaylistsApi::class.java)
            val finalUrl = playlistUrl
            lifecycleScope.launch {
                submitEditPlaylist(playlistName, finalUrl, encodedUrl, isM3uSelected, macAddress, deviceKey, btnSubmit, dialog, apiInterface, playlistId)
            }
        }

        dialog.show()
    }

    /**
     * Shows a red-bordered notice that the playlist has expired, with a single close button that
     * takes focus.
     */
    fun showExpiredPlaylistDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val scale = resources.displayMetrics.density
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            val padding = (30 * scale).toInt()
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#1A1C29"))
                cornerRadius = 16f * scale
                setStroke((2 * scale).toInt(), Color.parseColor("#dc3545"))
            }
            // The panel is requested at 85% of the screen width, for example 1632 px on a 1920 px
            // wide display.
            layoutParams = ViewGroup.LayoutParams((resources.displayMetrics.widthPixels * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val titleText = TextView(this).apply {
            // getIdentifier returns 0 when no string resource has that name, in which case the
            // literal English text is used.
            val titleId = resources.getIdentifier("playlist_expired_title", "string", packageName)
            text = if (titleId != 0) getString(titleId) else "Notice"
            setTextColor(Color.parseColor("#dc3545"))
            textSize = 22f
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, (15 * scale).toInt())
        }

        val messageText = TextView(this).apply {
            val descId = resources.getIdentifier("playlist_expired_message", "string", packageName)
            text = if (descId != 0) getString(descId) else "Playlist has expired. Please contact your provider."
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            setPadding(0, 0, 0, (25 * scale).toInt())
        }

        val closeButton = Button(this).apply {
            val btnId = resources.getIdentifier("btn_close", "string", packageName)
            text = if (btnId != 0) getString(btnId) else "Close"
            setBackgroundColor(Color.parseColor("#dc3545"))
            setTextColor(Color.WHITE)
            textSize = 16f
            isFocusable = true
            isClickable = true
            // Focus adds a gold stroke and scales the button up by 5%; losing focus restores the
            // plain red fill and normal size.
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(Color.parseColor("#dc3545"))
                        setStroke((2f * scale).toInt(), Color.parseColor("#FFD700"))
                    }
                    scaleX = 1.05f
                    scaleY = 1.05f
                } else {
                    background = null
                    setBackgroundColor(Color.parseColor("#dc3545"))
                    scaleX = 1.0f
                    scaleY = 1.0f
                }
            }
            setOnClickListener { dialog.dismiss() }
        }

        layout.addView(titleText)
        layout.addView(messageText)
        layout.addView(closeButton)
        dialog.setContentView(layout)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Showing a dialog for a finishing or destroyed activity can throw, hence the state check
        // and the catch around show.
        if (!isFinishing && !isDestroyed) {
            try {
                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Focus is requested even if the dialog was not shown, so remote-control users land on the
        // close button when it appears.
        closeButton.requestFocus()
    }

    /**
     * This dialog cannot be cancelled. The coroutine starts on the IO dispatcher, so the progress
     * views passed to runFirstTimeLoading may only be updated after switching to the main thread.
     */
    fun showFirstTimeLoadingDialog(playlistUrl: String, playlistUniqueId: String) {
        // showLoadingDialog returns the dialog, its progress bar and the percentage text,
        // destructured in that order.
        val (loadingDialog, progressBar, progressPercentageText) = showLoadingDialog()

        // runFirstTimeLoading starts on the IO dispatcher, so the long load runs off the main
        // thread.
        lifecycleScope.launch(Dispatchers.IO) {
            runFirstTimeLoading(playlistUrl, progressBar, progressPercentageText, loadingDialog, playlistUniqueId)
        }
    }

    /**
     * Implemented in the native library loaded by the companion. Its value becomes the Retrofit
     * base URL when retrofitInstance is first used.
     */
    private external fun getApiBaseUrl(): String

    /**
     * Also native and public, so other code can call it once the library is loaded.
     */
    external fun getApiSecretKey(): String

    /**
     * Builds a per-playlist menu with connect, reload, edit and delete actions. Only connect is
     * shown for the demo playlist, and connect takes focus when the dialog opens.
     */
    private fun showPlaylistOptionsDialog(playlist: PlaylistItem, sharedPreferences: SharedPreferences, container: GridLayout, playlistView: View) {
        val optionsDialog = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val scale = resources.displayMetrics.density

        // Opens the same encrypted preference file as onCreate, keyed by a master key using
        // AES-256-GCM.
        val masterKey = MasterKey.Builder(this).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        val securePrefs = EncryptedSharedPreferences.create(this, "TVPLUSPRO_SECURE_PREFS", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

        val intentMac = intent.getStringExtra("MAC_ADDRESS")
        val intentKey = intent.getStringExtra("DEVICE_KEY")
        // The stored value comes first and the intent extra second; both missing gives "". This
        // differs from onCreate, which falls back to a not-found string, and delete checks only
        // for emptiness.
        val macAddress = securePrefs.getString("MAC_ADDRESS", intentMac) ?: ""
        val deviceKey = securePrefs.getString("DEVICE_KEY", intentKey) ?: ""

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (30 * scale).toInt()
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#03073B"))
                cornerRadius = 24f * scale
                setStroke((3f * scale).toInt(), Color.parseColor("#FFD700"))
            }
            gravity = Gravity.CENTER
        }

        val titleText = TextView(this).apply {
            text = getString(R.string.dialog_options_for, playlist.playlist_name)
            textSize = 18f
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            // This bottom padding is 40 raw pixels, not dp, unlike the margins computed with
            // scale.
            setPadding(0, 0, 0, 40)
        }

        val connectButton = Button(this).apply {
            text = getString(R.string.btn_connect_play_caps)
            setTextColor(Color.BLACK)
            textSize = 16f
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                val margin = (20 * scale).toInt()
                setMargins(0, 0, 0, margin)
            }
            isFocusable = true
            isClickable = true
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // A 100 dp corner radius exceeds half the button height, which yields a pill
                // shape.
                cornerRadius = 100f * scale
                setColor(Color.parseColor("#00E676"))
            }
            setOnFocusChangeListener { v, hasFocus ->
                v.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 100f * scale
                    setColor(Color.parseColor("#00E676"))
                    if (hasFocus) setStroke((3f * scale).toInt(), Color.parseColor("#FFD700"))
                }
            }
            // The "processing" tag blocks repeated clicks. Each dialog creates a new button, so
            // the guard applies only to this dialog instance.
            setOnClickListener { v ->
                // Ignore repeated clicks while a connection is in progress
                if (v.tag == "processing") return@setOnClickListener
                v.tag = "processing"
                // The demo has no account to check and goes straight to connection.
                if (playlist.id == "demo_12345") {
                    optionsDialog.dismiss()
                    handlePlaylistConnection(playlist, sharedPreferences)
                    return@setOnClickListener
                }
                val playlistUrl = playlist.playlist_url
                // A URL containing both credential markers is checked by checkPlaylistOptions,
                // which receives the dialog and this button. Other URLs connect directly.
                if (playlistUrl.contains("username=") && playlistUrl.contains("password=")) {
                    lifecycleScope.launch {
                        checkPlaylistOptions(optionsDialog, playlist, sharedPreferences, v, playlistUrl)
                    }
                    return@setOnClickListener
                }
                // The dismiss is guarded so it runs only when the dialog is still on screen.
                if (optionsDialog.isShowing) {
                    optionsDialog.dismiss()
                }
                handlePlaylistConnection(playlist, sharedPreferences)
            }
        }

        val reloadButton = Button(this).apply {
            val reloadBtnId = resources.getIdentifier("btn_reload_playlist", "string", packageName)
            val reloadBtnText = if (reloadBtnId != 0) getString(reloadBtnId) else "RELOAD PLAYLIST"
            text = "🔄 $reloadBtnText"
            setTextColor(Color.WHITE)
            textSize = 16f
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                val margin = (20 * scale).toInt()
                setMargins(0, 0, 0, margin)
            }
            isFocusable = true
            isClickable = true
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 100f * scale
                setColor(Color.parseColor("#FF9800"))
            }
            setOnFocusChangeListener { v, hasFocus ->
                v.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 100f * scale
                    setColor(Color.parseColor("#FF9800"))
                    if (hasFocus) setStroke((3f * scale).toInt(), Color.parseColor("#FFD700"))
                }
            }
            // Reload marks this playlist as the saved one and starts the first-time loading dialog
            // without any expiry check.
            setOnClickListener { v ->
                if (v.tag == "processing") return@setOnClickListener
                v.tag = "processing"
                optionsDialog.dismiss()
                // Same id formula as the grid, so once the list is next rebuilt this tile shows as
                // connected.
                val playlistUniqueId = "${playlist.id}_${playlist.playlist_name.hashCode()}"
                sharedPreferences.edit().apply {
                    putString("SAVED_PLAYLIST_URL", playlist.playlist_url)
                    putString("SAVED_PLAYLIST_ID", playlistUniqueId)
                    putString("SAVED_PLAYLIST_NAME", playlist.playlist_name)
                    apply()
                }
                showFirstTimeLoadingDialog(playlist.playlist_url, playlistUniqueId)
            }
        }

        val editButton = Button(this).apply {
            text = getString(R.string.btn_edit_playlist)
            setTextColor(Color.WHITE)
            textSize = 16f
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                val margin = (20 * scale).toInt()
                setMargins(0, 0, 0, margin)
            }
            isFocusable = true
            isClickable = true
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 100f * scale
                setColor(Color.parseColor("#2196F3"))
            }
            setOnFocusChangeListener { v, hasFocus ->
                v.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 100f * scale
                    setColor(Color.parseColor("#2196F3"))
                    if (hasFocus) setStroke((3f * scale).toInt(), Color.parseColor("#FFD700"))
                }
            }
            setOnClickListener {
                optionsDialog.dismiss()
                // Playlists with a non-empty PIN cannot be edited here; the user gets a long toast
                // instead.
                val playlistPin = playlist.playlist_pin
                if (!playlistPin.isNullOrEmpty()) {
                    Toast.makeText(this@PlaylistsActivity, getString(R.string.toast_playlist_protected), Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                val playlistUrl = playlist.playlist_url
                // Xtream detection requires get.php and both credential markers in the URL.
                val isXtream = playlistUrl.contains("get.php") && playlistUrl.contains("username=") && playlistUrl.contains("password=")
                showEditPlaylistDialog(playlist.id, playlist.playlist_name, playlistUrl, isXtream, macAddress, deviceKey)
            }
        }

        val deleteButton = Button(this).apply {
            text = getString(R.string.btn_delete_playlist_caps)
            setTextColor(Color.WHITE)
            textSize = 16f
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            isFocusable = true
            isClickable = true
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 100f * scale
                setColor(Color.parseColor("#dc3545"))
            }
            setOnFocusChangeListener { v, hasFocus ->
                v.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 100f * scale
                    setColor(Color.parseColor("#dc3545"))
                    if (hasFocus) setStroke((3f * scale).toInt(), Color.parseColor("#FFD700"))
                }
            }
            // Deletion needs a second confirmation, and the cancel button does nothing beyond
            // closing the alert.
            setOnClickListener {
                AlertDialog.Builder(this@PlaylistsActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(getString(R.string.dialog_delete_playlist_title))
                    .setMessage(getString(R.string.dialog_delete_playlist_msg))
                    .setPositiveButton(getString(R.string.btn_yes_delete)) { _, _ ->
                        optionsDialog.dismiss()
                        // Without both identifiers no request is sent and the user is told the
                        // device data is missing.
                        if (macAddress.isNotEmpty() && deviceKey.isNotEmpty()) {
                            val apiInterface = retrofitInstance.create(PlaylistsApi::class.java)
                            lifecycleScope.launch {
                                deletePlaylist(container, playlistView, playlist, sharedPreferences, this@PlaylistsActivity, apiInterface, macAddress, deviceKey)
                            }
                        } else {
                            Toast.makeText(this@PlaylistsActivity, getString(R.string.toast_error_missing_mac_key), Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton(getString(R.string.btn_cancel_dialog), null)
                    .show()
            }
        }

        // The demo entry lives only in the app, so reload, edit and delete are hidden for it.
        if (playlist.id == "demo_12345") {
            reloadButton.visibility = View.GONE
            editButton.visibility = View.GONE
            deleteButton.visibility = View.GONE
        }

        layout.addView(titleText)
        layout.addView(connectButton)
        layout.addView(reloadButton)
        layout.addView(editButton)
        layout.addView(deleteButton)
        optionsDialog.setContentView(layout)
        // The dialog is 80% of the screen width and as tall as its content.
        val dialogWidth = (resources.displayMetrics.widthPixels * 0.8).toInt()
        optionsDialog.window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        optionsDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        optionsDialog.show()
        // Connect takes focus so a remote control starts on the primary action.
        connectButton.requestFocus()
    }

    /**
     * Order matters: the layout must be set before any findViewById, the identifiers must be read
     * before the buttons capture them, and the playlist fetch and banner load run last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlists)
        supportActionBar?.hide()

        // Back always returns to ActivationActivity. CLEAR_TOP with SINGLE_TOP reuses an existing
        // instance on the stack, and this screen finishes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val intent = Intent(this@PlaylistsActivity, ActivationActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startActivity(intent)
                finish()
            }
        })

        val masterKey = MasterKey.Builder(this).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        val securePrefs = EncryptedSharedPreferences.create(this, "TVPLUSPRO_SECURE_PREFS", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
        val identityPrefs = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)

        val intentMac = intent.getStringExtra("MAC_ADDRESS")
        val intentKey = intent.getStringExtra("DEVICE_KEY")

        // When neither the preference nor the intent holds a value, the not-found string is used.
        // Later code compares against that string to decide whether network calls are allowed.
        val macAddress = securePrefs.getString("MAC_ADDRESS", intentMac) ?: getString(R.string.not_found_value)
        val deviceKey = securePrefs.getString("DEVICE_KEY", intentKey) ?: getString(R.string.not_found_value)

        findViewById<TextView>(R.id.tv_mac_address_value)?.text = macAddress
        findViewById<TextView>(R.id.tv_device_key_value)?.text = deviceKey

        val demoPlaylistBtn: LinearLayout? = findViewById(R.id.btn_demo_playlist)
        val staticAddBtn: LinearLayout? = findViewById(R.id.btn_add_playlist_static)
        val addPlaylistWebBtn: LinearLayout? = findViewById(R.id.btn_add_playlist_web)
        val refreshBtn: LinearLayout? = findViewById(R.id.btn_refresh_playlists)
        val btnWhatsapp: ImageView? = findViewById(R.id.btn_whatsapp)

        // Scales the first two text children of a focused button
        val focusScaleListener = View.OnFocusChangeListener { v, hasFocus ->
            val group = v as? LinearLayout
            // Safe casts make the listener a no-op for views that are not a LinearLayout or whose
            // children are not TextViews.
            val firstText = group?.getChildAt(0) as? TextView
            val secondText = group?.getChildAt(1) as? TextView
            val targetScale = if (hasFocus) 1.15f else 1.0f
            firstText?.animate()?.scaleX(targetScale)?.scaleY(targetScale)?.setDuration(150)?.start()
            secondText?.animate()?.scaleX(targetScale)?.scaleY(targetScale)?.setDuration(150)?.start()
        }

        // Fixed buttons take focus only by D-pad or keyboard, not on touch, and scale their labels
        // by 15% while focused.
        demoPlaylistBtn?.apply {
            isFocusable = true
            isFocusableInTouchMode = false
            onFocusChangeListener = focusScaleListener
            setOnClickListener {
                var demoName = "Demo"
                try {
                    // getIdentifier returns 0 for a missing resource, and getString(0) then
                    // throws, so the catch keeps "Demo".
                    demoName = getString(resources.getIdentifier("btn_demo", "string", packageName))
                } catch (e: Exception) {
                    // Keep the default name if the resource is missing
                }
                // The demo is identified by its fixed id and a placeholder URL, and it is saved
                // into the identity preferences used by the grid.
                handlePlaylistConnection(PlaylistItem("demo_12345", demoName, "demo://playlist"), identityPrefs)
            }
        }
        staticAddBtn?.apply {
            isFocusable = true
            isFocusableInTouchMode = false
            onFocusChangeListener = focusScaleListener
            setOnClickListener {
                // Adding needs real device identifiers; the not-found string means registration
                // data is missing.
                if (macAddress != getString(R.string.not_found_value) && deviceKey != getString(R.string.not_found_value)) {
                    showAddPlaylistDialog(macAddress, deviceKey)
                } else {
                    Toast.makeText(context, getString(R.string.toast_error_missing_device_data), Toast.LENGTH_SHORT).show()
                }
            }
        }
        addPlaylistWebBtn?.apply {
            isFocusable = true
            isFocusableInTouchMode = false
            onFocusChangeListener = focusScaleListener
            setOnClickListener {
                try {
                    // Opening a browser with no app to handle the intent throws
                    // ActivityNotFoundException, which is turned into a toast.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/manage-playlists")))
                } catch (e: Exception) {
                    Toast.makeText(this@PlaylistsActivity, getString(R.string.toast_error_msg, "No web browser found"), Toast.LENGTH_SHORT).show()
                }
            }
        }
        refreshBtn?.apply {
            isFocusable = true
            isFocusableInTouchMode = false
            // Focus replaces the tile background with a gold-bordered highlight and scales the
            // first label by 20%; unfocused, it restores the standard tile drawable.
            setOnFocusChangeListener { v, hasFocus ->
                val labelText = (v as? LinearLayout)?.getChildAt(0) as? TextView
                if (hasFocus) {
                    val density = resources.displayMetrics.density
                    v.background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = density * 8f
                        setColor(Color.parseColor("#33FFFFFF"))
                        setStroke((2f * density).toInt(), Color.parseColor("#FFD700"))
                    }
                    labelText?.animate()?.scaleX(1.2f)?.scaleY(1.2f)?.setDuration(150)?.start()
                } else {
                    v.background = null
                    v.setBackgroundResource(R.drawable.playlist_bg_playlist_item)
                    labelText?.animate()?.scaleX(1.0f)?.scaleY(1.0f)?.setDuration(150)?.start()
                }
            }
            setOnClickListener { v ->
                if (macAddress != getString(R.string.not_found_value) && deviceKey != getString(R.string.not_found_value)) {
                    val labelText = (v as? LinearLayout)?.getChildAt(0) as? TextView
                    // A one-off 360° spin of the label gives feedback while the list reloads.
                    labelText?.animate()?.rotationBy(360f)?.setDuration(500)?.start()
                    fetchPlaylistsFast(macAddress, deviceKey)
                } else {
                    Toast.makeText(this@PlaylistsActivity, getString(R.string.toast_error_missing_device_data), Toast.LENGTH_SHORT).show()
                }
            }
        }
        btnWhatsapp?.apply {
            isFocusable = true
            isFocusableInTouchMode = false
            // Focus gives the icon a gold-bordered highlight and scales it by 5%; unfocused, it
            // returns to a transparent background at normal size.
            setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    val density = resources.displayMetrics.density
                    v.background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = density * 12f
                        setColor(Color.parseColor("#33FFFFFF"))
                        setStroke((3f * density).toInt(), Color.parseColor("#FFD700"))
                    }
                    v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                } else {
                    v.background = null
                    v.setBackgroundResource(android.R.color.transparent)
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                }
            }
            setOnClickListener {
                try {
                    // Opens an external chat link; if no app can handle it, the catch shows a
                    // toast.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/15555550100")))
                } catch (e: Exception) {
                    Toast.makeText(this@PlaylistsActivity, getString(R.string.toast_error_msg, "Browser or WhatsApp not found"), Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Initial focus goes to the demo button so remote navigation has a starting point.
        demoPlaylistBtn?.requestFocus()
        // Without real identifiers, no request is sent and the grid is reduced to its fixed
        // children.
        if (macAddress != getString(R.string.not_found_value) && deviceKey != getString(R.string.not_found_value)) {
            fetchPlaylistsFast(macAddress, deviceKey)
        } else {
            displayPlaylists(emptyList())
        }
        // The banner loads independently of the playlist request.
        fetchAndDisplayBanner()
    }

    companion object {

        /**
         * Generated once when the class is initialized, so every instance in the same process
         * shares one value.
         */
        val appSessionId: String = UUID.randomUUID().toString()

        init {
            // Runs during class initialization, before any external method of this class can be
            // called; a missing library makes that initialization fail.
            System.loadLibrary("blackcore")
        }
    }
}
