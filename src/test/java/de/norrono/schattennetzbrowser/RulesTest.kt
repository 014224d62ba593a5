/*
 * The first test encrypts one text twice and compares the parts, then decrypts with the right
 * password, a wrong one, and after one changed ciphertext character. The second starts a local
 * HttpServer with one login.php context per kind of answer and points the schattennetz.api
 * property at that context's prefix before each login. Each ApiClient.login call therefore meets a
 * different canned reply, and the test compares the failure message, or the token, that it
 * produces.
 */
package de.norrono.schattennetzbrowser

import com.sun.net.httpserver.HttpServer
import de.norrono.schattennetzbrowser.data.ApiClient
import de.norrono.schattennetzbrowser.security.CryptoBox
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that login and sync rest on: CryptoBox's encryption and ApiClient's error paths. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun cryptoBoxRoundTripsWithFreshSaltAndIvAndRefusesAWrongPasswordOrAlteredData() {
        // The plaintext holds a non-ASCII character, so the round trip must keep it through byte
        // encoding.
        val a = CryptoBox.encrypt("{\"items\":[\"ä\"]}", "passwort1".toCharArray())
        val b = CryptoBox.encrypt("{\"items\":[\"ä\"]}", "passwort1".toCharArray())
        // Equal input and password giving different salt, IV and ciphertext shows fresh random
        // values per call.
        assertNotEquals(a.salt, b.salt); assertNotEquals(a.iv, b.iv); assertNotEquals(a.ciphertext, b.ciphertext)
        assertEquals("{\"items\":[\"ä\"]}", CryptoBox.decrypt(a, "passwort1".toCharArray()))
        // A wrong password must throw instead of returning text; any exception type passes.
        assertThrows(Exception::class.java) { CryptoBox.decrypt(a, "passwort2".toCharArray()) }
        // The first character is swapped between A and B, so it always differs from the original;
        // decryption must reject the altered data rather than return changed text.
        val altered = a.copy(ciphertext = (if (a.ciphertext[0] == 'A') "B" else "A") + a.ciphertext.substring(1))
        assertThrows(Exception::class.java) { CryptoBox.decrypt(altered, "passwort1".toCharArray()) }
    }

    @Test
    fun apiClientErrorPaths() {
        // Port 0 lets the system pick a free port, read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each answer holds the status code, an optional Location header and the body.
        val answers = mapOf(
            "redirect" to Triple(302, "/elsewhere", ""),
            "empty" to Triple(200, null, ""),
            "html" to Triple(200, null, "<!DOCTYPE html>\n<html>\n  <body>Not found</body>\n</html>"),
            "wrapped" to Triple(200, null, "Notice: x\n{\"user\":{\"username\":\"anna\"},\"mobile_token\":\"m\",\"browser_token\":\"b\"}\n<!-- -->"),
        )
        answers.forEach { (name, answer) ->
            server.createContext("/$name/login.php") { ex ->
                answer.second?.let { ex.responseHeaders.add("Location", it) }
                val bytes = answer.third.toByteArray()
                // For this server a length of -1 means no body is sent, while 0 would mean a
                // chunked body.
                ex.sendResponseHeaders(answer.first, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        }
        server.start()
        // Sets the base URL to the named prefix and then logs in, so each name reaches its own
        // context.
        fun login(name: String) = System.setProperty("schattennetz.api", "http://127.0.0.1:${server.address.port}/$name/")
            .let { ApiClient.login("anna", "pw", "test") }
        fun failure(name: String) = assertThrows(IllegalStateException::class.java) { login(name) }.message!!
        try {
            val redirect = failure("redirect")
            // A 302 is not followed: the message reports the status and the Location target.
            assertTrue(redirect, redirect.contains("umgeleitet (HTTP 302)") && redirect.contains("Ziel: /elsewhere"))
            assertEquals("Der Server hat leer geantwortet (HTTP 200).", failure("empty"))
            val html = failure("html")
            // The HTML excerpt in the message has newlines and indentation collapsed to single
            // spaces, so the body's html and body tags appear as one line.
            assertTrue(html, html.contains("Statt JSON kam eine HTML-Seite. Prüfe") && html.contains("<html> <body>"))
            // Text before and after the JSON object is skipped, and the token is read from the
            // object inside.
            assertEquals("b", login("wrapped").browserToken)
        } finally { server.stop(0) }
    }
}
