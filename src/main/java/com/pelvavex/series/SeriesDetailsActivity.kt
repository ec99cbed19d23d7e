/*
 * Shows one series' seasons and episodes. The series and playlist come from the launching intent
 * and stored preferences, and the episodes come from M3UParser, or from a fixed sample set for the
 * demo playlist. The episodes are grouped into episodesMap and feed a season list and an episode
 * grid. Picking a season rebuilds the episode adapter, and clicking an episode packs the whole
 * season into parallel arrays and hands them to the in-app player or an external app, after
 * optional host resolution. Favorites are a JSON list in preferences scoped by playlistUniqueId,
 * so onCreate must set that id before setupFavoriteButton runs.
 */
package com.pelvavex.series

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.pelvavex.R
import com.pelvavex.settings.BaseActivity
import com.pelvavex.settings.EpisodeItem
import com.pelvavex.settings.M3UParser

import okhttp3.HttpUrl.Companion.toHttpUrl
import unnamed.urlHost

class SeriesDetailsActivity : BaseActivity() {

    /**
     * Both lists are assigned in initViews. Any access before onCreate reaches that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listSeasons: RecyclerView
    lateinit var listEpisodes: RecyclerView
    private lateinit var layoutSeasons: LinearLayout
    private lateinit var layoutEpisodes: LinearLayout
    private lateinit var tvSeasonTitle: TextView
    private lateinit var tvTotalEpisodes: TextView
    private lateinit var tvSeriesNameHeader: TextView
    private lateinit var btnHeaderBack: LinearLayout
    private lateinit var btnSideBack: LinearLayout
    private lateinit var imgSeriesCover: ImageView

    private lateinit var seasonAdapter: SeasonAdapter
    private lateinit var episodeAdapter: EpisodeAdapter

    /**
     * Mirrors whether the stored favorites list holds this series. It is read in
     * setupFavoriteButton and flipped before each rewrite of the store.
     */
    private var isFavorite: Boolean = false

    private var playlistUrl = ""
    /**
     * Suffix of the favorites and counts preference file names. It stays "default" until onCreate
     * replaces it.
     */
    private var playlistUniqueId = "default"
    /**
     * Holds a numeric id as text, a string id, or the stream URL as a last resort. Favorites and
     * the player get it as an Int through toIntOrNull, falling back to hashCode.
     */
    private var seriesId = ""
    private var seriesName = ""
    private var seriesCover = ""

    /**
     * Keys are the season strings carried on each EpisodeItem. seasonsList holds the same keys in
     * display order.
     */
    private var episodesMap: Map<String, List<EpisodeItem>> = emptyMap()
    private var seasonsList: List<String> = emptyList()

    /**
     * The season now shown. playEpisode indexes into it by adapter position, so it must be the
     * exact list the current EpisodeAdapter was built from.
     */
    private var currentEpisodesList: List<EpisodeItem> = emptyList()

    /**
     * A missing key yields "[]" and so an empty list. A parse result of null is treated as empty,
     * and a match is plain equality on series_id.
     */
    private fun checkIsFavorite(intId: Int): Boolean {
        val prefs = getSharedPreferences("TVPLUSPRO_FAV_SERIES_$playlistUniqueId", Context.MODE_PRIVATE)
        val jsonStr = prefs.getString("FAV_SERIES", "[]")
        val type = object : com.google.gson.reflect.TypeToken<List<SeriesItem>>() {}.type

        val list: List<SeriesItem> = com.google.gson.Gson().fromJson(jsonStr, type) ?: emptyList()
        if (list.isEmpty()) return false

        return list.any { it.series_id == intId }
    }

    /**
     * Null, empty or whitespace-only titles become the unknown-episode string. Otherwise the title
     * is only trimmed, so "  Pilot " gives "Pilot".
     */
    private fun cleanTitle(originalTitle: String?): String {
        if (originalTitle.isNullOrBlank()) return getString(R.string.unknown_episode)
        return try {
            originalTitle.trim()
        } catch (e: Exception) {
            getString(R.string.default_episode_title)
        }
    }

    /**
     * A season key not in the map gives an empty list and a count of 0. A fresh adapter is made on
     * every call, so click indices always refer to the list just stored in currentEpisodesList.
     */
    private fun displayEpisodesForSeason(seasonNum: String) {
        currentEpisodesList = episodesMap[seasonNum] ?: emptyList()

        tvSeasonTitle.text = getString(R.string.season_number_format, seasonNum)
        tvTotalEpisodes.text = getString(R.string.episodes_count_format, currentEpisodesList.size)

        episodeAdapter = EpisodeAdapter(this, currentEpisodesList, seriesCover) { clickedIndex -> playEpisode(clickedIndex) }
        listEpisodes.adapter = episodeAdapter
    }

    private fun fetchEpisodes() {
        // Demo data is chosen by the fixed playlist id or by any URL containing "demo". No parser
        // call is made in that case.
        if (playlistUniqueId == "demo_playlist_12345" || playlistUrl.contains("demo")) {
            runOnUiThread {
                loadDemoEpisodes()
            }
            return
        }

        // The result is handled inside runOnUiThread because it touches views. A null or empty
        // result only shows a toast and leaves the previous maps and adapters untouched.
        M3UParser.getSeriesEpisodes(this, playlistUrl, seriesId) { episodes ->
            runOnUiThread {
                if (episodes.isNullOrEmpty()) {
                    Toast.makeText(this, getString(R.string.toast_no_episodes_found), Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }

                episodesMap = episodes.groupBy { it.season }
                // Seasons sort numerically, and keys that are not numbers count as 0. For example,
                // "10", "2", "1" and "S" become "S", "1", "2", "10", and sortedBy keeps equal keys
                // in map order.
                seasonsList = episodesMap.keys.sortedBy { it.toIntOrNull() ?: 0 }

                seasonAdapter = SeasonAdapter(this, seasonsList) { seasonNum -> displayEpisodesForSeason(seasonNum) }
                listSeasons.adapter = seasonAdapter

                if (seasonsList.isNotEmpty()) {
                    val firstSeason = seasonsList[0]
                    displayEpisodesForSeason(firstSeason)
                    // The request is posted so it runs after the RecyclerView has laid out its
                    // rows. Before layout, findViewByPosition returns null and the focus request
                    // would be lost.
                    listSeasons.post {
                        val firstView = listSeasons.layoutManager?.findViewByPosition(0)
                        firstView?.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Builds three episodes, all in season "1". Each title is looked up by resource name: a
     * missing name gives id 0, getString(0) throws, and the catch keeps the built-in fallback
     * title.
     */
    private fun loadDemoEpisodes() {
        var demoEpisodes = ArrayList<EpisodeItem>()

        var demoEp1Title = "Épisode 1"
        try {
            val id = resources.getIdentifier("demo_episode_1", "string", packageName)
            demoEp1Title = getString(id)
        } catch (e: Exception) {}

        var demoEp2Title = "Épisode 2"
        try {
            val id = resources.getIdentifier("demo_episode_2", "string", packageName)
            demoEp2Title = getString(id)
        } catch (e: Exception) {}

        var demoEp3Title = "Épisode 3"
        try {
            val id = resources.getIdentifier("demo_episode_3", "string", packageName)
            demoEp3Title = getString(id)
        } catch (e: Exception) {}

        demoEpisodes.add(EpisodeItem("1", demoEp1Title, "http://demo.url/series/ep1"))
        demoEpisodes.add(EpisodeItem("1", demoEp2Title, "http://demo.url/series/ep2"))
        demoEpisodes.add(EpisodeItem("1", demoEp3Title, "http://demo.url/series/ep3"))

        // Grouping, sorting and first-season selection match fetchEpisodes, so demo data flows
        // through the same display path.
        episodesMap = demoEpisodes.groupBy { it.season }
        seasonsList = episodesMap.keys.sortedBy { it.toIntOrNull() ?: 0 }

        seasonAdapter = SeasonAdapter(this, seasonsList) { seasonNum -> displayEpisodesForSeason(seasonNum) }
        listSeasons.adapter = seasonAdapter

        if (seasonsList.isNotEmpty()) {
            displayEpisodesForSeason(seasonsList[0])
            listSeasons.post {
                listSeasons.layoutManager?.findViewByPosition(0)?.requestFocus()
            }
        }
    }

    /**
     * Reads everything the rest of the screen depends on. It must run before setupUI,
     * setupListeners and fetchEpisodes.
     */
    private fun getIntentData() {
        seriesName = intent.getStringExtra("SERIES_TITLE") ?: getString(R.string.default_series_details_title)
        val posterUrl = intent.getStringExtra("SERIES_COVER") ?: ""

        // getIntExtra returns -1 both when SERIES_ID is absent and when it was stored as a String,
        // so the String form is tried next. An Int 42 gives "42", and a String "abc" gives "abc".
        val intIdFromIntent = intent.getIntExtra("SERIES_ID", -1)
        seriesId = if (intIdFromIntent != -1) intIdFromIntent.toString() else (intent.getStringExtra("SERIES_ID") ?: "")
        // With no usable id, the stream URL stands in as the series key for fetching and
        // favorites.
        if (seriesId.isEmpty() || seriesId == "-1") {
            seriesId = intent.getStringExtra("STREAM_URL") ?: ""
        }

        seriesCover = posterUrl
        playlistUrl = intent.getStringExtra("PLAYLIST_URL") ?: ""
    }

    // In privacy mode the host is resolved over DNS-over-HTTPS and replaced by its IP address.
    private fun getPrivacyUrl(originalUrl: String, callback: (String) -> Unit) {
        val prefs = getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
        // Only the exact stored value "yes" turns the mode on; an absent key reads as "no".
        val isSafetyOn = prefs.getString("PRIVACY_MODE_ENABLED", "no") == "yes"

        if (isSafetyOn) {
            // The lookup runs on a worker thread because DNS-over-HTTPS is a blocking network
            // call. Every exit path posts the callback back to the UI thread.
            Thread {
                try {
                    val uri = Uri.parse(originalUrl)
                    // An https URL keeps its host, which its certificate names.
                    val domain = uri.host?.takeIf { uri.scheme != "https" }
                    if (domain == null) {
                        runOnUiThread { callback(originalUrl) }
                        return@Thread
                    }
                    // A new HTTP client and resolver are built on every call, and nothing is
                    // cached between episodes.
                    val client = okhttp3.OkHttpClient.Builder().build()
                    val dns = okhttp3.dnsoverhttps.DnsOverHttps.Builder()
                        .client(client)
                        .url("https://cloudflare-dns.com/dns-query".toHttpUrl())
                        .bootstrapDnsHosts(java.net.InetAddress.getByName("1.1.1.1"), java.net.InetAddress.getByName("1.0.0.1"))
                        .build()
                    val secureIps = dns.lookup(domain)
                    if (secureIps.isNotEmpty()) {
                        val ip = secureIps[0].urlHost()
                        // The host, not the same text in the path or query, is replaced by the
                        // first resolved address, an IPv6 one in brackets. Any exception, or an
                        // empty lookup result, falls through and returns the original URL.
                        val safeUrl = originalUrl.replaceFirst(domain, ip ?: domain)
                        runOnUiThread { callback(safeUrl) }
                        return@Thread
                    }
                } catch (e: Exception) { }
                runOnUiThread { callback(originalUrl) }
            }.start()
        } else {
            // With the mode off, the callback runs immediately on the calling thread with the URL
            // unchanged.
            callback(originalUrl)
        }
    }

    private fun initViews() {
        layoutSeasons = findViewById(R.id.layout_seasons)
        layoutEpisodes = findViewById(R.id.layout_episodes)
        listSeasons = findViewById(R.id.list_seasons)
        listEpisodes = findViewById(R.id.grid_episodes)
        tvSeasonTitle = findViewById(R.id.tv_season_title)
        tvTotalEpisodes = findViewById(R.id.tv_total_episodes)
        tvSeriesNameHeader = findViewById(R.id.tv_info_name)
        btnHeaderBack = findViewById(R.id.btn_header_back)
        btnSideBack = findViewById(R.id.btn_side_back)
        imgSeriesCover = findViewById(R.id.img_series_cover)
    }

    /**
     * Sends the stream to an outside app through ACTION_VIEW with a video MIME type. The
     * User-Agent goes both as a headers Bundle and as a flat name/value string array, since
     * receiving players may read either form.
     */
    private fun launchExternalPlayer(playUrl: String, stTitle: String, targetPackage: String, preferredPackage: String? = null) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.parse(playUrl), "video/*")
        intent.putExtra("title", stTitle)
        // NEW_TASK lets the player open in its own task, and CLEAR_TOP clears any activities above
        // it there.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

        val headers = Bundle()
        headers.putString("User-Agent", "TVPlusPro")
        intent.putExtra("android.media.intent.extra.HTTP_HEADERS", headers)
        intent.putExtra("headers", arrayOf("User-Agent", "TVPlusPro"))

        var isLaunched = false
        // When a preferred package is given, it is tried first; for "mx" that is the pro package
        // before the ad-supported one. startActivity throws if the package cannot handle the
        // intent, which moves on to the next option.
        if (preferredPackage != null) {
            try {
                intent.setPackage(preferredPackage)
                startActivity(intent)
                isLaunched = true
            } catch (e: Exception) {}
        }
        if (!isLaunched) {
            try {
                intent.setPackage(targetPackage)
                startActivity(intent)
                isLaunched = true
            } catch (e: Exception) {}
        }

        // If neither package accepted the intent, it tries the store's market: link, then the
        // store web page, and finally shows a failure toast.
        if (!isLaunched) {
            Toast.makeText(this, "Player not installed, redirecting to Play Store...", Toast.LENGTH_LONG).show()
            try {
                val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$targetPackage"))
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(marketIntent)
            } catch (e: Exception) {
                try {
                    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$targetPackage"))
                    webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(webIntent)
                } catch (e2: Exception) {
                    Toast.makeText(this, "Failed to open Play Store", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * position must be a valid index into currentEpisodesList, or the first line throws
     * IndexOutOfBoundsException.
     */
    private fun playEpisode(position: Int) {
        val episode = currentEpisodesList[position]
        val targetUrl = episode.streamUrl.trim()

        // Demo mode is detected by the playlist id or by one of the fixed sample URLs built in
        // loadDemoEpisodes.
        val isDemoMode = playlistUniqueId == "demo_playlist_12345" || targetUrl == "http://demo.url/series" || targetUrl == "http://demo.url/series/ep1" || targetUrl == "http://demo.url/series/ep2" || targetUrl == "http://demo.url/series/ep3"

        val prefs = getSharedPreferences("TVPLUSPRO_SETTINGS", Context.MODE_PRIVATE)
        val selectedPref = prefs.getString("EXTERNAL_PLAYER_PREF", "default") ?: "default"

        // These four collections are parallel and indexed like currentEpisodesList. The player
        // receives them with CURRENT_INDEX so it can move through the season.
        val urlsList = ArrayList<String>()
        val titlesList = ArrayList<String>()
        val allIds = IntArray(currentEpisodesList.size)
        val allImgs = Array(currentEpisodesList.size) { seriesCover }
        // Every entry gets the same id. For example, seriesId "123" gives 123, while a non-numeric
        // id like "abc" gives "abc".hashCode(), matching setupFavoriteButton.
        val sharedId = seriesId.toIntOrNull() ?: seriesId.hashCode()

        for ((index, ep) in currentEpisodesList.withIndex()) {
            urlsList.add(ep.streamUrl.trim())
            // Each title combines the series name, the season and the cleaned episode title
            // through the format string resource.
            titlesList.add(getString(R.string.stream_title_series_format, seriesName, ep.season, cleanTitle(ep.title)))
            allIds[index] = sharedId
        }

        // Demo playback skips host resolution and the player preference, and always opens the
        // in-app player with the unmodified URL.
        if (isDemoMode) {
            val demoIntent = Intent(this, SeriesPlayerActivity::class.java).apply {
                putExtra("STREAM_URL", targetUrl)
                putExtra("STREAM_TITLE", titlesList[position])
                putExtra("STREAM_TYPE", "SERIES")
                putStringArrayListExtra("SERIES_URLS", urlsList)
                putStringArrayListExtra("SERIES_NAMES", titlesList)
                putExtra("SERIES_IDS", allIds)
                putExtra("SERIES_ICONS", allImgs)
                putExtra("CURRENT_INDEX", position)
            }
            startActivity(demoIntent)
            return
        }

        // Only the clicked episode's URL goes through privacy resolution; SERIES_URLS keeps the
        // original URLs. A preference of "vlc" or "mx" goes to an external app, and any other
        // value, including "default", opens SeriesPlayerActivity.
        getPrivacyUrl(targetUrl) { safeUrl ->
            when (selectedPref) {
                "vlc" -> launchExternalPlayer(safeUrl, titlesList[position], "org.videolan.vlc")
                "mx" -> launchExternalPlayer(safeUrl, titlesList[position], "com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.pro")
                else -> {
                    // Carries the same extras as the demo intent, except that STREAM_URL holds the
                    // possibly IP-substituted URL.
                    val internalIntent = Intent(this, SeriesPlayerActivity::class.java).apply {
                        putExtra("STREAM_URL", safeUrl)
                        putExtra("STREAM_TITLE", titlesList[position])
                        putExtra("STREAM_TYPE", "SERIES")
                        putStringArrayListExtra("SERIES_URLS", urlsList)
                        putStringArrayListExtra("SERIES_NAMES", titlesList)
                        putExtra("SERIES_IDS", allIds)
                        putExtra("SERIES_ICONS", allImgs)
                        putExtra("CURRENT_INDEX", position)
                    }
                    startActivity(internalIntent)
                }
            }
        }
    }

    /**
     * Returns without wiring anything if the layout has no favorite button. The id conversion
     * matches the one playEpisode uses.
     */
    private fun setupFavoriteButton() {
        val btnFavorite = findViewById<ImageView>(R.id.btn_info_favorite) ?: return
        val intSeriesId = seriesId.toIntOrNull() ?: seriesId.hashCode()

        isFavorite = checkIsFavorite(intSeriesId)
        updateFavoriteIcon(btnFavorite, isFavorite)

        // The state is flipped first, so toggleFavorite receives the new value: true adds an entry
        // and false removes it.
        btnFavorite.setOnClickListener {
            isFavorite = !isFavorite
            toggleFavorite(isFavorite, intSeriesId)
            updateFavoriteIcon(btnFavorite, isFavorite)
        }
    }

    private fun setupListeners() {
        // Only the two back buttons get these backgrounds: golden when focused, the selected-item
        // style otherwise.
        val focusListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) v.setBackgroundResource(R.drawable.live_bg_golden_rounded_focus)
            else v.setBackgroundResource(R.drawable.live_bg_item_selected)
        }
        btnHeaderBack.onFocusChangeListener = focusListener
        btnSideBack.onFocusChangeListener = focusListener

        btnHeaderBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        btnSideBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // When the focused view sits directly in the episode grid, back moves focus to the season
        // list. Otherwise the callback disables itself and re-dispatches so the next handler can
        // close the screen.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val currentFocusView = currentFocus
                // Only a focused view whose direct parent is listEpisodes counts as being in the
                // grid.
                if (currentFocusView?.parent == listEpisodes) {
                    listSeasons.requestFocus()
                } else {
                    this.isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    private fun setupUI() {
        listSeasons.layoutManager = LinearLayoutManager(this)
        // Seasons form a vertical list, and episodes fill a grid four columns wide.
        listEpisodes.layoutManager = GridLayoutManager(this, 4)
        listSeasons.isFocusable = true
        listEpisodes.isFocusable = true
        tvSeriesNameHeader.text = seriesName

        // An empty cover leaves the image view as the layout defines it. Spaces become %20 before
        // loading.
        if (seriesCover.isNotEmpty()) {
            val cleanUrl = seriesCover.trim().replace(" ", "%20")
            // Resource URIs are loaded as a Uri without HTTP headers, and network URLs get
            // User-Agent and Accept headers.
            if (cleanUrl.startsWith("android.resource://")) {
                Glide.with(this).load(Uri.parse(cleanUrl)).placeholder(R.drawable.a_ic_series).error(R.drawable.a_ic_series).into(imgSeriesCover)
            } else {
                val finalUrl = if (cleanUrl.startsWith("//")) "http:$cleanUrl" else cleanUrl
                val headers = LazyHeaders.Builder().addHeader("User-Agent", "TVPlusPro").addHeader("Accept", "image/*").build()
                val glideUrl = GlideUrl(finalUrl, headers)
                Glide.with(this).load(glideUrl).placeholder(R.drawable.a_ic_series).error(R.drawable.a_ic_series).into(imgSeriesCover)
            }
        }
    }

    /**
     * Rewrites the whole favorites list: it reads the JSON, changes it, and writes it back.
     * Removal drops every entry with this series_id.
     */
    private fun toggleFavorite(isAdding: Boolean, intId: Int) {
        val prefs = getSharedPreferences("TVPLUSPRO_FAV_SERIES_$playlistUniqueId", Context.MODE_PRIVATE)
        val jsonStr = prefs.getString("FAV_SERIES", "[]")
        val type = object : com.google.gson.reflect.TypeToken<MutableList<SeriesItem>>() {}.type
        val list: MutableList<SeriesItem> = com.google.gson.Gson().fromJson(jsonStr, type) ?: mutableListOf()

        if (isAdding) {
            // Without a category extra the entry goes under "ALL_SERIES_ID", and without a stream
            // URL extra the series id is stored in its place.
            val catId = intent.getStringExtra("CATEGORY_ID") ?: "ALL_SERIES_ID"
            val url = intent.getStringExtra("STREAM_URL") ?: seriesId
            list.add(SeriesItem(0, seriesName, intId, seriesCover, catId, "N/A", url))
            android.widget.Toast.makeText(this, getString(R.string.toast_added_favorite), android.widget.Toast.LENGTH_SHORT).show()
        } else {
            list.removeAll { it.series_id == intId }
            android.widget.Toast.makeText(this, getString(R.string.toast_removed_favorite), android.widget.Toast.LENGTH_SHORT).show()
        }

        // apply() commits to memory at once and writes the file in the background.
        prefs.edit().putString("FAV_SERIES", com.google.gson.Gson().toJson(list)).apply()

        // Stores the list size as a count in a separate per-playlist preferences file, under the
        // key FAV_SERIES_ID.
        val statPrefs = getSharedPreferences("TVPLUSPRO_COUNTS_SERIES_$playlistUniqueId", Context.MODE_PRIVATE)
        statPrefs.edit().putInt("FAV_SERIES_ID", list.size).apply()
    }

    private fun updateFavoriteIcon(btnFav: ImageView, isFav: Boolean) {
        // Gold marks a favorite, and white marks a series that is not one.
        if (isFav) {
            btnFav.setColorFilter(android.graphics.Color.parseColor("#FFD700"))
        } else {
            btnFav.setColorFilter(android.graphics.Color.WHITE)
        }
    }

    /**
     * The order matters: views and intent data come first, then the playlist fallback and id, then
     * UI setup, and fetching comes last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.series_activity_series_details)
        supportActionBar?.hide()
        initViews()
        getIntentData()

        // A missing PLAYLIST_URL extra falls back to the playlist URL saved in identity
        // preferences.
        if (playlistUrl.isEmpty()) {
            val identityPrefs = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE)
            playlistUrl = identityPrefs.getString("SAVED_PLAYLIST_URL", "") ?: ""
        }
        // A saved non-empty id wins. Otherwise the id is the hash of playlistUrl as text, or
        // "default" when there is no URL. It is computed after the URL fallback, so a saved URL
        // also feeds the hash.
        playlistUniqueId = getSharedPreferences("TVPLUSPRO_IDENTITY_PREFS", Context.MODE_PRIVATE).getString("SAVED_PLAYLIST_ID", "").takeUnless { it.isNullOrEmpty() } ?: if (playlistUrl.isNotEmpty()) playlistUrl.hashCode().toString() else "default"

        setupUI()
        setupListeners()
        setupFavoriteButton()

        // Fetching needs both a playlist URL and a series key. Otherwise only an error toast
        // shows, and both lists stay empty.
        if (playlistUrl.isNotEmpty() && seriesId.isNotEmpty()) {
            Toast.makeText(this, getString(R.string.toast_loading_seasons), Toast.LENGTH_SHORT).show()
            fetchEpisodes()
        } else {
            Toast.makeText(this, getString(R.string.toast_error_missing_playlist), Toast.LENGTH_LONG).show()
        }
    }

}
