// Stand-in for the app's playlist backend (PlaylistsApi): form POSTs to get_playlists, add_playlist,
// edit_playlist, delete_playlist, get_banner (.php) and banner images. Playlists are kept in memory per
// (mac_address, device_key); playlist_url arrives as Base64 (NO_WRAP) and is kept as the plain URL.
package stubs

import com.google.gson.JsonArray
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.Base64

class PlaylistApiStub(private val cat: Catalogue) : HttpHandler {
    private class Entry(val id: String, var name: String, var url: String, val pin: String)

    private val devices = HashMap<String, MutableList<Entry>>()
    private var lastId = 0
    private val limit = 10

    override fun handle(ex: HttpExchange) = try { answer(ex) } finally { ex.close() }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/images/")) return ex.sendImage(cat)
        val form = parseForm(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val answer = if (path == "/get_banner.php") json("status" to "success", "banners" to JsonArray().apply {
            for (b in cat.banners) add(json("image_url" to "${StubServers.apiBaseUrl}images/${b.image}", "action_url" to b.action_url))
        }) else synchronized(this) { device(path, form) }
        ex.send(if (answer == null) 404 else 200, answer ?: error("Unknown endpoint"))
    }

    private fun ok(message: String) = json("status" to "success", "message" to message)

    private fun error(message: String, code: String? = null) = json("status" to "error", "message" to message, "error_code" to code)

    private fun device(path: String, f: Map<String, String>): Any? {
        val mac = f["mac_address"].orEmpty()
        val key = f["device_key"].orEmpty()
        if (mac.isEmpty() || key.isEmpty()) return error("mac_address and device_key are required", "missing_device")
        val list = devices.getOrPut("$mac|$key") { mutableListOf() }
        val entry = list.find { it.id == f["playlist_id"] }
        val name = f["playlist_name"].orEmpty().trim()
        val url = try {
            String(Base64.getMimeDecoder().decode(f["playlist_url"].orEmpty()), Charsets.UTF_8).trim()
                .takeIf { it.startsWith("http://") || it.startsWith("https://") }
        } catch (e: IllegalArgumentException) {
            null
        }
        return when (path) {
            "/get_playlists.php" -> json("status" to "success", "playlists" to JsonArray().apply {
                list.forEach {
                    add(json("id" to it.id, "playlist_name" to it.name, "playlist_url" to it.url, "playlist_pin" to it.pin))
                }
            })
            "/delete_playlist.php" ->
                if (entry == null) error("Playlist not found") else { list.remove(entry); ok("Playlist deleted") }
            "/add_playlist.php", "/edit_playlist.php" -> when {
                path == "/edit_playlist.php" && entry == null -> error("Playlist not found", "not_found")
                name.isEmpty() || url == null -> error("A name and a Base64 http(s) playlist_url are required", "invalid")
                path == "/edit_playlist.php" -> { entry!!.name = name; entry.url = url; ok("Playlist updated") }
                list.size >= limit -> error("At most $limit playlists per device", "limit_reached")
                // The app sends no playlist_pin; the web portal would set it (tests may too).
                else -> {
                    list += Entry((++lastId).toString(), name, url, f["playlist_pin"].orEmpty())
                    ok("Playlist added")
                }
            }
            else -> null
        }
    }
}
