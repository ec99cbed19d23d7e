// Stand-in for an Xtream Codes panel: /player_api.php (account and actions), /get.php (m3u_plus),
// /playlist.m3u (same list, no credentials), /images/*, and the catalogue's streams as a WAV tone made by
// code (live endless, catch-up its minutes, movies and episodes a few seconds). Bad credentials: 401; an
// unknown stream: 404; an expired account gets user_info (status "Expired"), no items. EPG repeats from a
// fixed origin: "now" always exists.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64

class XtreamStub(private val cat: Catalogue) : HttpHandler {
    private val origin = StubServers.xtreamUrl
    private class Slot(val p: Programme, val start: Long, val stop: Long)

    override fun handle(ex: HttpExchange) = try {
        requests.add(ex.requestURI.toString() + (ex.requestHeaders.getFirst("Range")?.let { " $it" } ?: ""))
        answer(ex)
    } finally { ex.close() }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = parseForm(ex.requestURI.rawQuery)
        val mpegurl = "audio/x-mpegurl; charset=utf-8"
        if (path.startsWith("/images/")) return ex.sendImage(cat)
        if (path == "/playlist.m3u") return ex.send(200, m3u(cat.accounts.first { !it.expired }), mpegurl)
        if (path != "/player_api.php" && path != "/get.php") return stream(ex, path.split('/').drop(1))
        val acc = cat.accounts.find { it.username == q["username"] && it.password == q["password"] }
            ?: return ex.send(401, json("user_info" to json("auth" to 0)))
        if (path == "/get.php") return ex.send(200, if (acc.expired) "#EXTM3U\n" else m3u(acc), mpegurl)
        val now = System.currentTimeMillis() / 1000
        val action = q["action"] ?: return ex.send(200, json(
            "user_info" to json("username" to acc.username, "password" to acc.password, "auth" to 1,
                "status" to if (acc.expired) "Expired" else "Active", "exp_date" to acc.exp_date.toString()),
            "server_info" to json("url" to "127.0.0.1", "port" to StubServers.xtreamPort.toString(),
                "server_protocol" to "http", "timestamp_now" to now, "time_now" to fmt(now))
        ))
        if (acc.expired) return ex.send(200, json("user_info" to json("auth" to 0, "status" to "Expired")))
        val body = api(action, q, now) ?: return ex.send(400, json("error" to "unknown action $action"))
        ex.send(200, body)
    }

    private fun api(action: String, q: Map<String, String>, now: Long): JsonElement? {
        val catId = q["category_id"]?.takeIf { it.isNotEmpty() && it != "0" }  // none, "" or "0": every category
        fun img(name: String) = "$origin/images/$name"
        fun categories(list: List<Category<*>>) =
            array(list.map { json("category_id" to it.category_id, "category_name" to it.category_name, "parent_id" to 0) })
        fun <T> items(list: List<Category<T>>) =
            list.filter { catId == null || catId == it.category_id }.flatMap { c -> c.items.map { c.category_id to it } }
        fun info(base: JsonObject, vararg more: Pair<String, Any?>) =
            base.deepCopy().apply { json(*more).entrySet().forEach { add(it.key, it.value) } }
        fun seriesInfo(c: String, s: Series) = info(s.info, "name" to s.name, "cover" to img(s.cover), "category_id" to c)
        return when (action) {
            "get_live_categories" -> categories(cat.live)
            "get_vod_categories" -> categories(cat.movies)
            "get_series_categories" -> categories(cat.series)
            "get_live_streams" -> array(items(cat.live).map { (c, ch) ->
                json("name" to ch.name, "stream_id" to ch.stream_id, "stream_icon" to img(ch.logo), "epg_channel_id" to ch.epgId,
                    "category_id" to c, "tv_archive" to minOf(ch.catch_up_days, 1), "tv_archive_duration" to ch.catch_up_days)
            })
            "get_vod_streams" -> array(items(cat.movies).map { (c, m) ->
                json("name" to m.name, "stream_id" to m.stream_id, "stream_icon" to img(m.poster), "rating" to m.info["rating"],
                    "category_id" to c, "container_extension" to m.container_extension)
            })
            "get_series" -> array(items(cat.series).map { (c, s) -> seriesInfo(c, s).apply { addProperty("series_id", s.series_id) } })
            // An unknown id gets {} (no "info"), which the app reports as "not available".
            "get_vod_info" -> items(cat.movies).find { it.second.stream_id.toString() == q["vod_id"] }?.let { (_, m) ->
                json("info" to info(m.info, "name" to m.name, "cover_big" to img(m.poster), "duration_secs" to m.minutes * 60))
            } ?: json()
            "get_series_info" -> items(cat.series).find { it.second.series_id.toString() == q["series_id"] }?.let { (c, s) ->
                json("info" to seriesInfo(c, s), "episodes" to json(*s.seasons.map { season ->
                    season.season.toString() to array(season.episodes.mapIndexed { i, e ->
                        json("id" to e.id.toString(), "episode_num" to i + 1, "title" to e.title,
                            "container_extension" to e.container_extension, "season" to season.season)
                    })
                }.toTypedArray()))
            } ?: json()
            "get_short_epg", "get_simple_data_table" -> {
                val ch = cat.live.flatMap { it.items }.find { it.stream_id.toString() == q["stream_id"] }
                val table = action == "get_simple_data_table"
                val rows = when {
                    ch == null -> emptyList()
                    table -> slots(ch, now - maxOf(ch.catch_up_days, 1) * DAY, now + DAY)
                    else -> slots(ch, now, now + 2 * DAY).take(q["limit"]?.toIntOrNull() ?: 4)
                }
                json("epg_listings" to array(rows.map { s ->
                    json("epg_id" to ch!!.epgId, "title" to b64(s.p.title), "description" to b64(s.p.description),
                        "start" to fmt(s.start), "end" to fmt(s.stop),
                        "start_timestamp" to s.start.toString(), "stop_timestamp" to s.stop.toString()
                    ).apply {
                        if (table) addProperty("now_playing", if (s.start <= now && now < s.stop) 1 else 0)
                        if (table) addProperty("has_archive", if (s.stop <= now && s.start >= now - ch.catch_up_days * DAY) 1 else 0)
                    }
                }))
            }
            else -> null
        }
    }

    /**
     * Live `/<user>/<pass>/<id>[.ts|.m3u8]`, `/movie|series/<user>/<pass>/<id>.<ext>` and
     * `/timeshift/<user>/<pass>/<minutes>/<start>/<id>.ts`: an 8 kHz 8-bit mono WAV tone, each byte
     * computed from its offset; live has the largest data size and is written until the player lets go.
     */
    private fun stream(ex: HttpExchange, parts: List<String>) {
        val channels = cat.live.flatMap { c -> c.items.map { it.stream_id } }
        val (ids, creds) = when {
            parts.size == 3 -> channels to parts
            parts.size == 4 && parts[0] == "movie" -> cat.movies.flatMap { c -> c.items.map { it.stream_id } } to parts.drop(1)
            parts.size == 4 && parts[0] == "series" -> cat.series.flatMap { c -> c.items.flatMap { s -> s.seasons.flatMap { it.episodes.map { e -> e.id } } } } to parts.drop(1)
            parts.size == 6 && parts[0] == "timeshift" -> channels to parts.drop(1)
            else -> return ex.send(404, "not found", "text/plain")
        }
        if (cat.accounts.none { it.username == creds[0] && it.password == creds[1] }) return ex.send(401, "bad credentials", "text/plain")
        if (parts.last().substringBefore('.').toIntOrNull() !in ids) return ex.send(404, "no such stream", "text/plain")
        val live = parts.size == 3
        // A catch-up programme lasts its minutes, as its archive would; movies and episodes a few seconds
        val data = if (live) 0xFFFFFFFFL else 8000L * if (parts[0] == "timeshift") (parts[3].toLongOrNull() ?: 1) * 60 else STREAM_SECONDS
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(minOf(data + 36, 0xFFFFFFFFL).toInt())
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data.toInt()).array()
        // A seek asks for the rest from a byte on ("Range: bytes=N-"): a finite stream answers it
        val from = if (live) 0L else ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull() ?: 0L
        ex.responseHeaders.set("Content-Type", "audio/wav")
        if (from > 0) ex.responseHeaders.set("Content-Range", "bytes $from-${43 + data}/${44 + data}")
        ex.sendResponseHeaders(if (from > 0) 206 else 200, if (live) 0 else 44 + data - from)
        try {
            var offset = from
            while (live || offset < 44 + data) {
                val chunk = ByteArray(minOf(8000L, 44 + data - offset).toInt()) { i ->
                    val at = offset + i
                    if (at < 44) header[at.toInt()] else (128 + 60 * Math.sin((at - 44) * 2 * Math.PI * 440 / 8000)).toInt().toByte()
                }
                ex.responseBody.write(chunk)
                offset += chunk.size
            }
        } catch (e: IOException) { /* the player let go of the connection */ }
    }

    private fun array(rows: List<JsonElement>) = JsonArray().apply { rows.forEach { add(it) } }

    /** The channel's programmes ending after [from] and starting before [to]; the list repeats from ORIGIN. */
    private fun slots(ch: Channel, from: Long, to: Long): List<Slot> {
        val cycle = ch.epg.sumOf { it.minutes } * 60L
        var t = ORIGIN + Math.floorDiv(from - ORIGIN, cycle) * cycle
        val out = ArrayList<Slot>()
        while (t < to) for (p in ch.epg) {
            if (t + p.minutes * 60L > from && t < to) out += Slot(p, t, t + p.minutes * 60L)
            t += p.minutes * 60L
        }
        return out
    }

    /** Every channel, movie and episode; the first entry takes its group from an #EXTGRP line. */
    private fun m3u(acc: Account): String {
        val sb = StringBuilder("#EXTM3U\n")
        val creds = "${acc.username}/${acc.password}"
        fun entry(tvgId: String, name: String, logo: String, group: String, url: String) {
            val first = sb.length == "#EXTM3U\n".length
            sb.append("#EXTINF:-1 tvg-id=\"$tvgId\" tvg-name=\"$name\" tvg-logo=\"$origin/images/$logo\"")
            sb.append(if (first) ",$name\n#EXTGRP:$group\n" else " group-title=\"$group\",$name\n").append(url).append('\n')
        }
        for (c in cat.live) for (ch in c.items) {
            entry(ch.epgId, ch.name, ch.logo, c.category_name, "$origin/$creds/${ch.stream_id}.ts")
        }
        for (c in cat.movies) for (m in c.items) {
            entry("", m.name, m.poster, c.category_name, "$origin/movie/$creds/${m.stream_id}.${m.container_extension}")
        }
        for (c in cat.series) for (s in c.items) for (season in s.seasons) season.episodes.forEachIndexed { i, e ->
            val name = "%s S%02d E%02d".format(s.name, season.season, i + 1)
            entry("", name, s.cover, c.category_name, "$origin/series/$creds/${e.id}.${e.container_extension}")
        }
        return sb.toString()
    }

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))

    /** In the JVM's current zone, as the app reads it. */
    private fun fmt(sec: Long) = FORMAT.withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(sec))

    companion object {
        const val DAY = 86400L
        /** The length of a movie or an episode: their end-of-video paths then run in a test. */
        const val STREAM_SECONDS = 3L

        /** Every path and query asked (with the Range asked, if any), kept in the JVM's properties so each test's class loader sees it. */
        @Suppress("UNCHECKED_CAST")
        val requests: MutableCollection<String>
            get() = System.getProperties().computeIfAbsent("stubs.xtream.requests") { java.util.concurrent.ConcurrentLinkedQueue<String>() } as MutableCollection<String>
        /** Local midnight of 2024-01-01, where every programme list starts repeating. */
        val ORIGIN = LocalDate.of(2024, 1, 1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        val FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}
