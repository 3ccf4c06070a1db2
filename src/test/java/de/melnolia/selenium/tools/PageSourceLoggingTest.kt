/*
 * Checks what the helper logs for a page: the browser's raw source, a pretty-printed source that
 * is logged only after validation passes, the body fetched from a URL, and the live DOM. A
 * LogRecorder attached under the same logger name captures each message. The messages are cleared
 * after every test so that each assertion sees only its own output. Expected texts are rebuilt
 * with Jsoup's html(), so they rely on the helper pretty-printing the same way.
 */
package de.melnolia.selenium.tools

import com.natpryce.hamkrest.nothing
import de.melnolia.jsf.validation.service.ValidatorMessageSeverity
import java.net.URL
import org.jsoup.Jsoup
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.slf4j.LoggerFactory

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PageSourceLoggingTest {
    private val driver = startHeadlessChromium()
    private val seleniumHelper = SeleniumHelper()
    private val logger = LoggerFactory.getLogger("page-source-test")
    private val logRecorder = LogRecorder("page-source-test")

    @AfterAll
    fun quit() {
        driver.quit()
        logRecorder.close()
    }

    @AfterEach
    fun clearMessages() {
        logRecorder.messages.clear()
    }

    /**
     * The framing that every page-source message is expected to carry.
     */
    private fun logged(pageSource: String) = "browser page source:\n===\n$pageSource\n==="

    @Test
    fun logPageSourceLogsTheBrowsersPageSource() {
        driver.get(dataUrl(ValidatePageSourceTest.VALID_PAGE))
        seleniumHelper.logPageSource(driver, logger)
        // The browser's source differs from the text it was sent, so the expectation reads
        // driver.pageSource rather than VALID_PAGE.
        assertEquals(listOf(logged(driver.pageSource)), logRecorder.messages)
        assertTrue(driver.pageSource.contains("<title>valid</title>"))
    }

    @Test
    fun logPageSourcePrettyLogsOnlyValidPages() {
        driver.get(dataUrl(ValidatePageSourceTest.VALID_PAGE))
        // The browser's source has no doctype, so the missing-doctype matcher is passed; without
        // it, validation at WARNING level would fail.
        seleniumHelper.logPageSourcePretty(driver, logger, ValidatorMessageSeverity.WARNING,
                SeleniumHelper.MISSING_DOCTYPE_MESSAGE_MATCHER)
        assertEquals(listOf(logged(Jsoup.parse(driver.pageSource).html())), logRecorder.messages)
        // Jsoup's pretty printer puts the title on its own line, indented by two spaces under
        // head.
        assertTrue(logRecorder.messages[0].contains("\n  <title>valid</title>\n"), logRecorder.messages[0])

        logRecorder.messages.clear()
        driver.get(dataUrl(INVALID_PAGE))
        // The invalid page fails validation, which surfaces as a WebDriverWaitException with a
        // PageSourceInvalidException as its cause. No message is logged, so validation has to
        // happen before logging.
        val exception = assertThrows(WebDriverWaitException::class.java) {
            seleniumHelper.logPageSourcePretty(driver, logger, ValidatorMessageSeverity.WARNING,
                    SeleniumHelper.MISSING_DOCTYPE_MESSAGE_MATCHER)
        }
        assertTrue(exception.cause is PageSourceInvalidException)
        assertEquals(emptyList<String>(), logRecorder.messages)
    }

    @Test
    fun logPageSourceURLPrettyLogsTheValidatedBody() {
        val server = serve("/valid" to (200 to ValidatePageSourceTest.VALID_PAGE), "/invalid" to (200 to INVALID_PAGE))
        try {
            val base = "http://127.0.0.1:" + server.address.port
            // The body is fetched over HTTP rather than read from the browser, so it keeps its
            // doctype, and the matcher nothing lets no message be ignored.
            seleniumHelper.logPageSourceURLPretty(URL("$base/valid"), logger, ValidatorMessageSeverity.WARNING, nothing)
            assertEquals(listOf(logged(Jsoup.parse(ValidatePageSourceTest.VALID_PAGE).html())), logRecorder.messages)
            assertThrows(PageSourceInvalidException::class.java) {
                seleniumHelper.logPageSourceURLPretty(URL("$base/invalid"), logger, ValidatorMessageSeverity.WARNING, nothing)
            }
            // Still exactly one message: the failing invalid page adds none.
            assertEquals(1, logRecorder.messages.size)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun logDOMTreeLogsTheLiveDOM() {
        driver.get(dataUrl(ValidatePageSourceTest.VALID_PAGE))
        // The h1 is added by script after load. The live DOM read by logDOMTree has to include it,
        // as the outerHTML comparison checks.
        driver.executeScript("document.body.appendChild(document.createElement('h1')).textContent = 'added';")
        seleniumHelper.logDOMTree(driver, logger)
        val domTree = "DOM tree:\n===\n" + Jsoup.parse(driver.executeScript("return document.documentElement.outerHTML;") as String).html() + "\n==="
        assertEquals(listOf(domTree), logRecorder.messages)
        assertTrue(domTree.contains("<h1>added</h1>"), domTree)
    }

    companion object {
        /**
         * blink isn't an allowed HTML element, so this page fails validation even with a doctype
         * and lang.
         */
        const val INVALID_PAGE = "<!DOCTYPE html><html lang=\"en\"><head><title>invalid</title></head><body><blink>x</blink></body></html>"
    }
}
