package com.pelvavex.live

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.pelvavex.R
import com.pelvavex.settings.BaseActivity
import com.pelvavex.settings.BaseStreamingEngine
import unnamed.CallbackResult
import unnamed.IntCounterRef

class LiveActivity : BaseActivity() {

    private lateinit var videoSurfaceContainer: FrameLayout // الحاوية التي تعرض الفيديو في المعاينة
    private var previewEngine: ExoPlayerPreviewEngineImpl? = null
    private lateinit var previewLoading: ProgressBar
    private lateinit var previewError: TextView

    private val categoryChannelCountsCache = HashMap<String, Int>()
    private val cachedFavoritesSet = HashSet<Int>() // المفضلات المخزنة

    private var playlistUniqueId: String = "default" // المعرف الفريد للقائمة الحالية

    private fun initPreviewPlayer() {
        // Creates the engine only once per activity. The container is cleared first so it holds
        // only this engine's surface.
        if (previewEngine == null) {
            previewEngine = ExoPlayerPreviewEngineImpl()
            videoSurfaceContainer.removeAllViews()
            previewEngine?.initialize(this, videoSurfaceContainer)

            previewEngine?.setOnEngineStateListener(object : BaseStreamingEngine.EngineStateListener {
                override fun onReady() {
                    previewLoading.visibility = View.GONE
                    previewError.visibility = View.GONE
                }
                override fun onBuffering() {
                    previewLoading.visibility = View.VISIBLE
                    previewError.visibility = View.GONE
                }
                override fun onError(errorMessage: String) {
                    previewLoading.visibility = View.GONE
                    previewError.visibility = View.VISIBLE
                    // The text is cleared because the background drawable set below is what shows
                    // the error.
                    previewError.text = ""

                    // 🌟 التحكم في أي الصور تظهر: الديمو أم الأصلية
                    if (playlistUniqueId == "demo_playlist_12345") {
                        previewError.setBackgroundResource(R.drawable.demo_live)
                        // For the demo playlist the video surface is hidden, so only the demo
                        // image is visible.
                        videoSurfaceContainer.visibility = View.INVISIBLE
                    } else {
                        previewError.setBackgroundResource(R.drawable.a_ic_signal)
                        videoSurfaceContainer.visibility = View.VISIBLE
                        videoSurfaceContainer.setBackgroundColor(android.graphics.Color.BLACK)
                    }

                    // The engine is stopped but kept, not set to null. A later call will not
                    // rebuild it.
                    previewEngine?.stop()
                }
                override fun onVideoEnded() { }
            })
        }
    }

    companion object {
        @JvmStatic
        fun navigationClick(activity: LiveActivity, view: View) { setupNavigationClicksLambda(activity, view) }
        @JvmStatic
        fun channelDialogTextClick(text: EditText, activity: LiveActivity, channel: LiveChannel, di: DialogInterface, i1: Int) { showChannelDialogClickLambda(text, activity, channel, di, i1) }
        @JvmStatic
        fun extraControlsClick(activity: LiveActivity, view: View) { setupExtraControlsLambda(activity, view) }
        @JvmStatic
        fun categoryDialogResult(dialog: Dialog, activity: LiveActivity, category: LiveCategory, z: Boolean): CallbackResult = showCategoryBottomDialogLambda(dialog, category, activity, z)
        @JvmStatic
        fun channelDialogResult(dialog: Dialog, activity: LiveActivity, channel: LiveChannel): CallbackResult = showChannelBottomDialogLambda(dialog, activity, channel)
        @JvmStatic
        fun channelDialogCallback(activity: LiveActivity, kn: IntCounterRef) { showChannelCallbackLambda(activity, kn) }
    }

    private fun loadCachedCategoryCounts() {
        // The file name includes the playlist id, so each playlist keeps its own counts.
        val prefs = getSharedPreferences("TVPLUSPRO_COUNTS_$playlistUniqueId", MODE_PRIVATE)

        val allLiveCount = prefs.getInt("ALL_LIVE_ID", 0)
        // Saved per-category counts load only when the saved total is positive. A missing or zero
        // total leaves them out.
        if (allLiveCount > 0) {
            categoryChannelCountsCache["ALL_LIVE_ID"] = allLiveCount

            // 🌟 الرادار الصاروخي: تحميل الأرقام المحفوظة بالقوة القهرية
            prefs.all.keys.forEach { key ->
                if (key.startsWith("COUNT_")) {
                    val catId = key.removePrefix("COUNT_")
                    val count = prefs.getInt(key, 0)
                    // Zero counts are skipped, so those categories get no cache entry.
                    if (count > 0) categoryChannelCountsCache[catId] = count
                }
            }
        }

        // This runs after the saved counts, so the favorites count always matches the in-memory
        // set, even when it is zero.
        categoryChannelCountsCache["FAV_LIVE_ID"] = cachedFavoritesSet.size

        // Custom groups are counted live each time and overwrite any saved entry with the same id.
        getCustomGroups(). forEach { cg ->
            categoryChannelCountsCache[cg.category_id] = getCustomGroupChannels(cg.category_id).size
        }
    }
}
