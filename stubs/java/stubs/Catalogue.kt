// The data behind the stand-in servers (playlist API, Xtream panel): stubs/catalogue.json read with
// Gson, and the helpers both use: query and form parsing, JSON building, replies, and the PNG of
// one colour that stands in for every logo, poster, cover and banner.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import javax.imageio.ImageIO

class Account(val username: String, val password: String, val exp_date: Long) {
    val expired get() = exp_date < System.currentTimeMillis() / 1000
}
class Banner(val image: String, val action_url: String?)
class Programme(val title: String, val description: String, val minutes: Int)
class Channel(val stream_id: Int, val name: String, val logo: String, val catch_up_days: Int, val epg: List<Programme>) {
    val epgId get() = name.lowercase().filter { it.isLetterOrDigit() } + ".stub"
}
/**
 * info: Xtream's descriptive fields (plot, cast, rating, trailer, tmdb_id ...), served as given;
 * tmdb: what TMDB knows of it (backdrop_path, cast with name and profile_path), absent when TMDB has no match.
 */
class Movie(
    val stream_id: Int, val name: String, val poster: String, val container_extension: String, val minutes: Int, val info: JsonObject,
    val tmdb: JsonObject?
) {
    val tmdbImages get() = tmdb?.let { t -> listOf(t["backdrop_path"].asString) + t["cast"].asJsonArray.map { it.asJsonObject["profile_path"].asString } }.orEmpty()
}
class Episode(val id: Int, val title: String, val container_extension: String)
class Season(val season: Int, val episodes: List<Episode>)
/** tmdb: as for Movie, with videos (site, type, key) besides; absent when TMDB has no match. */
class Series(val series_id: Int, val name: String, val cover: String, val info: JsonObject, val seasons: List<Season>, val tmdb: JsonObject?) {
    val tmdbImages get() = tmdb?.let { t -> listOf(t["backdrop_path"].asString) + t["cast"].asJsonArray.map { it.asJsonObject["profile_path"].asString } }.orEmpty()
}
class Category<T>(val category_id: String, val category_name: String, val items: List<T>)

class Catalogue(
    val accounts: List<Account>, val banners: List<Banner>, val live: List<Category<Channel>>,
    val movies: List<Category<Movie>>, val series: List<Category<Series>>
) {
    val images get() = banners.map { it.image } + live.flatMap { c -> c.items.map { it.logo } } +
        movies.flatMap { c -> c.items.flatMap { listOf(it.poster) + it.tmdbImages } } + series.flatMap { c -> c.items.flatMap { listOf(it.cover) + it.tmdbImages } }

    companion object {
        /** catalogue.json in the folder that the `stubs.dir` property names, else in ./stubs. */
        fun load(): Catalogue = File(System.getProperty("stubs.dir") ?: "stubs", "catalogue.json")
            .reader(Charsets.UTF_8).use { gson.fromJson(it, Catalogue::class.java) }
    }
}

/** A JSON object from name/value pairs (values: strings, numbers, JSON elements; nulls are left out). */
internal fun json(vararg pairs: Pair<String, Any?>): JsonObject = gson.toJsonTree(mapOf(*pairs)).asJsonObject

private val gson = Gson()

/** Decodes `a=1&b=2`, a query or a form body. */
internal fun parseForm(s: String?): Map<String, String> = (s ?: "").split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
}

internal fun HttpExchange.send(code: Int, body: Any, type: String = "application/json; charset=utf-8") {
    val bytes = if (body is ByteArray) body else body.toString().toByteArray(Charsets.UTF_8)
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

/** /images/<name> (or the [name] given): a PNG of one colour for a catalogue image, else 404. */
internal fun HttpExchange.sendImage(cat: Catalogue, name: String = requestURI.path.removePrefix("/images/")) {
    if (name !in cat.images) return send(404, "no such image", "text/plain")
    val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, name.hashCode() or 0x404040)
    send(200, ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), "image/png")
}
