/*
 * Tests three helpers of M3UParser directly: reading an attribute from an EXTINF line, taking
 * Xtream credentials from a get.php URL, and parsing hidden-id lists.
 */
package com.pelvavex.settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class M3UParserTest {

    @Test
    fun attributesAreReadByTheFirstKeyPresentQuotedOrNot() {
        val line = """#EXTINF:-1 tvg-id="n1" TVG-LOGO="http://x/logo.png" group-title=News,News One"""
        // The key matches whatever its case (TVG-LOGO), and the first key present wins; an
        // unquoted value ends at the comma.
        assertEquals("http://x/logo.png", M3UParser.extractAttribute(line, "tvg-logo", "logo"))
        assertEquals("News", M3UParser.extractAttribute(line, "group-title", "tvg-group"))
        // A missing attribute gives an empty string, not null.
        assertEquals("", M3UParser.extractAttribute(line, "tvg-name"))
    }

    @Test
    fun xtreamCredentialsComeFromAGetPhpUrlOnly() {
        // The result is the base URL with its port, then the username and password; the type
        // parameter is ignored.
        assertEquals(
            Triple("http://host:8080", "me", "pw"),
            M3UParser.extractCredentials("http://host:8080/get.php?username=me&password=pw&type=m3u_plus")
        )
        // A URL that is not get.php, or has no credentials, gives null.
        assertNull(M3UParser.extractCredentials("http://host/list.m3u"))
        assertNull(M3UParser.extractCredentials("http://host/get.php?type=m3u_plus"))
    }

    @Test
    fun hiddenListsAreJsonIntArrays() {
        assertEquals(setOf(1, 20), M3UParser.parseHiddenList("[1,20]"))
        assertEquals(emptySet<Int>(), M3UParser.parseHiddenList(null))
        // Null or invalid JSON gives an empty set instead of an error.
        assertEquals(emptySet<Int>(), M3UParser.parseHiddenList("not json"))
    }
}
