// Starts the stand-ins for the app's servers, the playlist API (PlaylistApiStub, API_PORT, 8090) and
// an Xtream Codes panel (XtreamStub, XTREAM_PORT, 8091), on 127.0.0.1, once per JVM whichever class
// loader calls start(). The app finds the API through the native stand-in's API_BASE_URL (same default).
package stubs

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.concurrent.Executors

object StubServers {
    val apiPort = System.getenv("API_PORT")?.toIntOrNull() ?: 8090
    val xtreamPort = System.getenv("XTREAM_PORT")?.toIntOrNull() ?: 8091

    /** The playlist API's base URL (the server root). */
    val apiBaseUrl = "http://127.0.0.1:$apiPort/"

    /** The Xtream server, as typed into the app's "server" field. */
    val xtreamUrl = "http://127.0.0.1:$xtreamPort"

    /** A plain M3U file with no credentials in its URL, for "add by M3U URL". */
    val plainM3uUrl = "$xtreamUrl/playlist.m3u"

    /** The get.php URL that the app builds for an Xtream account. */
    fun getPhpUrl(username: String, password: String) =
        "$xtreamUrl/get.php?username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}" +
            "&type=m3u_plus&output=ts"

    fun start() {
        // System properties are shared by every class loader of the JVM; putIfAbsent is atomic.
        if (System.getProperties().putIfAbsent("stubs.servers.started", "true") != null) return
        val catalogue = Catalogue.load()
        // The servers' threads inherit daemon status from the starting thread, so they never hold the JVM open.
        val starter = Thread {
            serve(apiPort, PlaylistApiStub(catalogue))
            serve(xtreamPort, XtreamStub(catalogue))
            val tmdb = TmdbStub(catalogue)
            serveHttps(mapOf("/subscribe" to WebhookStub(), "/3/" to tmdb, "/t/p/" to tmdb, "/stub/" to tmdb))
        }
        starter.isDaemon = true
        starter.start()
        starter.join()
    }

    /**
     * The HTTPS hosts that the app names (stubs/hosts points them here) on port 443, with the
     * certificate that android.sh makes with keytool for those names.
     */
    private fun serveHttps(handlers: Map<String, HttpHandler>) {
        try {
            val keyStore = KeyStore.getInstance("PKCS12")
            File(System.getProperty("stubs.tls", "target/stubs-tls.p12")).inputStream().use { keyStore.load(it, "changeit".toCharArray()) }
            val keys = KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, "changeit".toCharArray()) }
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
            handlers.forEach { (path, handler) -> server.createContext(path, handler) }
            server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            server.start()
        } catch (e: BindException) {
            System.err.println("stubs: 127.0.0.1:443 is in use; the HTTPS stand-ins not started")
        }
    }

    private fun serve(port: Int, handler: HttpHandler) {
        try {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.createContext("/", handler)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            server.start()
        } catch (e: BindException) {
            System.err.println("stubs: 127.0.0.1:$port is in use; ${handler.javaClass.simpleName} not started")
        }
    }
}
