/*
 * Builds a fixed list of three demo episodes whose titles come from string resources, with
 * built-in text as a fallback, and passes the list to onResult synchronously on the calling
 * thread.
 */
package com.pelvavex.settings

import android.content.Context

fun getSeriesEpisodesDemo(
    context: Context,
    onResult: (List<EpisodeItem>) -> Unit
) {
    val episodes = mutableListOf<EpisodeItem>()
    val packageName = context.packageName

    // Get localized strings for demo episodes
    fun getLocalized(keyName: String, fallback: String): String {
        return try {
            // getIdentifier returns 0 when no string of that name exists, and getString(0) then
            // throws Resources.NotFoundException, which the catch turns into the fallback title.
            context.getString(context.resources.getIdentifier(keyName, "string", packageName))
        } catch (e: Exception) {
            fallback
        }
    }

    val ep1 = getLocalized("demo_episode_1", "Épisode 1")
    val ep2 = getLocalized("demo_episode_2", "Épisode 2")
    val ep3 = getLocalized("demo_episode_3", "Épisode 3")

    // Create 3 episodes for demo/testing
    episodes.add(EpisodeItem("1", ep1, streamUrl = "http://demo.url/series/ep1"))
    episodes.add(EpisodeItem("1", ep2, streamUrl = "http://demo.url/series/ep2"))
    episodes.add(EpisodeItem("1", ep3, streamUrl = "http://demo.url/series/ep3"))

    // Return the list of episodes
    onResult(episodes)
}
