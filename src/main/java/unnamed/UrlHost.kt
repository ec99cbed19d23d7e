package unnamed

import java.net.InetAddress

/** The address as a URL's host: an IPv6 one in brackets; null when it has no text form. */
fun InetAddress.urlHost(): String? = hostAddress?.let { if (':' in it) "[$it]" else it }
