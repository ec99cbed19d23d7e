// Stand-in for TMDB (api.themoviedb.org and image.tmdb.org, reached through stubs/hosts and the
// local HTTPS server): /3/search/movie finds the catalogue's movies that carry "tmdb" data by name
// (ignoring case), /3/movie/<tmdb_id>/credits gives their cast, /t/p/<size>/<path> their backdrop
// and profile pictures as PNGs of one colour; /3/search/tv, /3/tv/<tmdb_id>/credits and
// /3/tv/<tmdb_id>/videos do the same for the series. The API key is not checked. GET /stub/log lists the
// requests so far (path, and the search query).
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

class TmdbStub(private val cat: Catalogue) : HttpHandler {
    private val log = mutableListOf<String>()
    private val known get() = cat.movies.flatMap { it.items }.filter { it.tmdb != null }
    private val knownSeries get() = cat.series.flatMap { it.items }.filter { it.tmdb != null }

    override fun handle(ex: HttpExchange) = try { answer(ex) } finally { ex.close() }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = parseForm(ex.requestURI.rawQuery)
        if (path == "/stub/log") return ex.send(200, Gson().toJsonTree(synchronized(log) { log.toList() }))
        synchronized(log) { log.add(path + (q["query"]?.let { "?query=$it" } ?: "")) }
        val credits = Regex("/3/movie/(\\d+)/credits").matchEntire(path)
        val tv = Regex("/3/tv/(\\d+)/(credits|videos)").matchEntire(path)
        when {
            path.startsWith("/t/p/") -> ex.sendImage(cat, "/" + path.split('/').last())
            path == "/3/search/movie" -> ex.send(200, json("results" to JsonArray().apply {
                known.filter { it.name.equals(q["query"], ignoreCase = true) }.forEach {
                    add(json("id" to it.info["tmdb_id"].asString.toInt(), "title" to it.name, "backdrop_path" to it.tmdb!!["backdrop_path"]))
                }
            }))
            credits != null -> known.find { it.info["tmdb_id"].asString == credits.groupValues[1] }
                ?.let { ex.send(200, json("id" to it.info["tmdb_id"].asString.toInt(), "cast" to it.tmdb!!["cast"])) }
                ?: ex.send(404, json("status_message" to "The resource you requested could not be found."))
            path == "/3/search/tv" -> ex.send(200, json("results" to JsonArray().apply {
                knownSeries.filter { it.name.equals(q["query"], ignoreCase = true) }.forEach {
                    add(json("id" to it.info["tmdb_id"].asString.toInt(), "name" to it.name, "backdrop_path" to it.tmdb!!["backdrop_path"]))
                }
            }))
            tv != null -> knownSeries.find { it.info["tmdb_id"].asString == tv.groupValues[1] }?.let {
                val id = it.info["tmdb_id"].asString.toInt()
                if (tv.groupValues[2] == "credits") ex.send(200, json("id" to id, "cast" to it.tmdb!!["cast"]))
                else ex.send(200, json("id" to id, "results" to it.tmdb!!["videos"]))
            } ?: ex.send(404, json("status_message" to "The resource you requested could not be found."))
            else -> ex.send(404, json("status_message" to "Invalid path."))
        }
    }
}
