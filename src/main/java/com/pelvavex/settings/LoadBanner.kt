/*
 * Asks for the banner list on the IO dispatcher, then returns to the caller's dispatcher to load
 * the image with Glide, and shows the wrapper only after every check passes.
 */
package com.pelvavex.settings

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the server's first banner, opening its action URL on click; without one, or on any
 * error, the banner stays hidden.
 */
suspend fun loadBanner(bannerImage: ImageView, bannerWrapper: FrameLayout, activity: PlaylistsActivity, api: PlaylistsApi) {
    try {
        val response = withContext(Dispatchers.IO) { api.getBannerAd() }
        val banner = response.banners?.firstOrNull { it.image_url.isNotEmpty() }
        // An early return leaves the wrapper's visibility unchanged. Checking isFinishing and
        // isDestroyed keeps Glide.with from being given an activity that is going away.
        if (response.status != "success" || banner == null || activity.isFinishing || activity.isDestroyed) return
        Glide.with(activity).load(banner.image_url).into(bannerImage)
        bannerWrapper.visibility = View.VISIBLE
        banner.action_url?.let { url ->
            bannerWrapper.setOnClickListener { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    } catch (e: Exception) {
        bannerWrapper.visibility = View.GONE
    }
}
