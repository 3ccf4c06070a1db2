/*
 * Checks the helper's constructors and its screenshot-directory rule, the response-code assertion
 * for Apache HttpClient responses and for HttpURLConnection, the random string, and the message
 * permutations. The HTTP cases run against a local server from serve, which is stopped in finally.
 */
package de.melnolia.selenium.tools

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.HttpClients
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SeleniumHelperTest {

    @Test
    fun screenshotDirMustBeMissingOrEmpty() {
        val parent = Files.createTempDirectory("helper-test").toFile()
        val missing = File(parent, "missing/screenshots")
        // The directory and its missing parent don't exist yet; the constructor has to create
        // both.
        SeleniumHelper("[", "]", "<", ">", 1, missing)
        assertTrue(missing.isDirectory)
        // The directory now exists but is empty, which is still accepted.
        SeleniumHelper(1, missing)
        val file = File(parent, "file")
        file.writeText("x")
        // A regular file is rejected, and so is a non-empty directory: parent now holds "file" and
        // "missing".
        assertThrows(IllegalArgumentException::class.java) { SeleniumHelper(file) }
        assertThrows(IllegalArgumentException::class.java) { SeleniumHelper(parent) }
        // The no-argument constructor needs no directory, so it can't be rejected by the directory
        // checks.
        SeleniumHelper()
    }

    @Test
    fun responseCodesAreCompared() {
        val server = serve("/ok" to (200 to "fine"), "/missing" to (404 to "not here"))
        try {
            val base = "http://127.0.0.1:" + server.address.port
            HttpClients.createDefault().use { client ->
                SeleniumHelper.assertResponseCodeEquals(200, client.execute(HttpGet("$base/ok")))
                val exception = assertThrows(ResponseCodeUnequalsException::class.java) {
                    SeleniumHelper.assertResponseCodeEquals(200, client.execute(HttpGet("$base/missing")))
                }
                // The failure message carries both the actual code and the response body, and it
                // reads the same for both client types.
                assertEquals("response code was 404 and response text 'not here'", exception.message)
            }
            SeleniumHelper.assertResponseCodeEquals(200, URL("$base/ok").openConnection() as HttpURLConnection)
            val exception = assertThrows(ResponseCodeUnequalsException::class.java) {
                SeleniumHelper.assertResponseCodeEquals(200, URL("$base/missing").openConnection() as HttpURLConnection)
            }
            assertEquals("response code was 404 and response text 'not here'", exception.message)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun randomStringHasTheLengthAndIsAlphanumeric() {
        assertTrue(SeleniumHelper.randomString(12).matches(Regex("[a-zA-Z0-9]{12}")))
        // A length of zero is rejected rather than returning an empty string.
        assertThrows(IllegalArgumentException::class.java) { SeleniumHelper.randomString(0) }
    }

    @Test
    fun messagePermutationsHoldAllOrderings() {
        // Three distinct messages give all 3! = 6 orderings.
        assertEquals(setOf(listOf("a", "b", "c"), listOf("a", "c", "b"), listOf("b", "a", "c"),
                listOf("b", "c", "a"), listOf("c", "a", "b"), listOf("c", "b", "a")),
                SeleniumHelper.createMessagePermutation(listOf("a", "b", "c")))
        // The duplicate "a" is dropped before permuting. That leaves the 2 orderings of a and b
        // instead of the 3 distinct arrangements of a, a, b.
        assertEquals(setOf(listOf("a", "b"), listOf("b", "a")),
                SeleniumHelper.createMessagePermutation("a", "a", "b"))
    }
}
