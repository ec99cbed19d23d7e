/*
 * Builds a one-item placeholder list for the live, VOD or series action and hands it to onResult
 * synchronously on the calling thread. Each entry's name comes from a string resource looked up by
 * name at runtime, with a hardcoded French fallback. Its logo is an android.resource URI to a
 * drawable in this package, and any other action yields an empty list.
 */
package com.pelvavex.settings

import android.content.Context

fun demoStreams(
    context: Context,
    action: String,
    onResult: (List<PlaylistItemTemp>) -> Unit
) {
    // Stays empty when action matches none of the three branches, and is still delivered to
    // onResult in that case.
    val resultList = mutableListOf<PlaylistItemTemp>()

    val packageName = context.packageName

    when (action) {

        // ✅ DEMO LIVE CHANNEL
        "get_live_streams" -> {

            // getIdentifier returns 0 when no string named demo_channel_1 exists, so getString
            // then throws Resources.NotFoundException, which this catch turns into the fallback
            // name.
            val name = try {
                context.getString(
                    context.resources.getIdentifier(
                        "demo_channel_1",
                        "string",
                        packageName
                    )
                )
            } catch (e: Exception) {
                "Chaîne de démonstration 1"
            }

            // This URI names the drawable by type and name, and nothing here checks that demo_live
            // exists in the package.
            val logoUrl = "android.resource://$packageName/drawable/demo_live"

            resultList.add(
                PlaylistItemTemp(
                    name = name,
                    url = "http://demo.url/live",
                    logo = logoUrl
                )
            )
        }

        // ✅ DEMO VOD MOVIE
        "get_vod_streams" -> {

            // Same lookup-with-fallback pattern as the live branch, keyed on demo_movie_1.
            val movieName = try {
                context.getString(
                    context.resources.getIdentifier(
                        "demo_movie_1",
                        "string",
                        packageName
                    )
                )
            } catch (e: Exception) {
                "Film de démonstration 1"
            }

            val movieLogo = "android.resource://$packageName/drawable/demo_movie"

            resultList.add(
                PlaylistItemTemp(
                    name = movieName,
                    url = "http://demo.url/movie",
                    logo = movieLogo
                )
            )
        }

        // ✅ DEMO SERIES
        "get_series" -> {

            val seriesName = try {
                context.getString(
                    context.resources.getIdentifier(
                        "demo_series_1",
                        "string",
                        packageName
                    )
                )
            } catch (e: Exception) {
                "Série de démonstration 1"
            }

            val seriesLogo = "android.resource://$packageName/drawable/demo_series"

            resultList.add(
                PlaylistItemTemp(
                    name = seriesName,
                    url = "http://demo.url/series",
                    logo = seriesLogo
                )
            )
        }
    }

    // Called exactly once per call for every action value, before this function returns.
    onResult(resultList)
}
