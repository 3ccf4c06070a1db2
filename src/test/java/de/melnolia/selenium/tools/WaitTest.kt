/*
 * Checks the helper's waiting: page-open and condition waits, and a timeout that takes a
 * screenshot and rethrows. It also checks that wait-exception actions run in order until one
 * throws, that assertThat runs its actions only on a mismatch, and the custom absence and text
 * conditions. Most tests load DELAYED_PAGE, whose timer sets the title, changes the message and
 * removes an element after 700 ms, so each wait has to span that delay. One browser serves all
 * tests and is quit in @AfterAll.
 */
package de.melnolia.selenium.tools

import com.natpryce.hamkrest.equalTo
import javax.imageio.ImageIO
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.openqa.selenium.By
import org.openqa.selenium.TimeoutException
import org.openqa.selenium.WebDriver
import org.openqa.selenium.WebElement
import org.openqa.selenium.support.FindBy
import org.openqa.selenium.support.PageFactory
import org.openqa.selenium.support.ui.ExpectedConditions
import org.slf4j.LoggerFactory

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WaitTest {
    private val driver = startHeadlessChromium()

    @AfterAll
    fun quit() {
        driver.quit()
    }

    @Test
    fun waitForPageOpenedReturnsOnceTheDocumentIsComplete() {
        driver.get(dataUrl(DELAYED_PAGE))
        BasePage(driver).waitForPageOpened(SeleniumHelper(newScreenshotDir()))
        // readyState is "complete" once the page has loaded, so this waits for the load rather
        // than for the timer's later changes.
        assertEquals("complete", driver.executeScript("return document.readyState;"))
    }

    @Test
    fun webDriverWaitReturnsOnceTheConditionHolds() {
        driver.get(dataUrl(DELAYED_PAGE))
        // The title becomes "ready" only when the timer fires, so this wait has to last about 700
        // ms.
        SeleniumHelper(newScreenshotDir()).webDriverWait(driver, ExpectedConditions.titleIs("ready"))
        assertEquals("ready", driver.title)
    }

    @Test
    fun webDriverWaitTimeoutRunsTheDefaultScreenshotAndRethrows() {
        val screenshotDir = newScreenshotDir()
        val seleniumHelper = SeleniumHelper(screenshotDir)
        driver.get(dataUrl(DELAYED_PAGE))
        val start = System.currentTimeMillis()
        assertThrows(TimeoutException::class.java) {
            // The title never becomes "never". The last argument, 1, overrides the helper's
            // timeout, and the elapsed-time check below confirms it was used.
            seleniumHelper.webDriverWait(driver, ExpectedConditions.titleIs("never"), "title", 1)
        }
        assertTrue(System.currentTimeMillis() - start < 4000, "the overriding timeout of 1 s wasn't used")
        // On timeout the default action is a single screenshot, named after the element
        // description passed to the wait.
        assertEquals(listOf("00000-web driver wait timeout exception for element 'title'.png"),
                screenshotDir.list()!!.toList())
    }

    @Test
    fun waitExceptionActionsRunInOrderUntilOneThrows() {
        val screenshotDir = newScreenshotDir()
        val logRecorder = LogRecorder("wait-test")
        val logger = LoggerFactory.getLogger("wait-test")
        driver.get(dataUrl(STATIC_PAGE))
        // Chrome's page source has no doctype, which logPageSourcePretty reports by default.
        val exception = assertThrows(WebDriverWaitException::class.java) {
            // The actions run in order: a screenshot (00000), the raw source logged, a full-page
            // screenshot (00001), then logPageSourcePretty throws on the missing doctype. That
            // exception ends the run, so the last screenshot is never taken.
            SeleniumHelper(screenshotDir).handleWaitException(driver, "actions",
                    WaitExceptionActions.screenshot(),
                    WaitExceptionActions.logPageSource(logger),
                    WaitExceptionActions.screenshotFullPage(),
                    WaitExceptionActions.logPageSourcePretty(logger),
                    WaitExceptionActions.screenshot())
        }
        assertTrue(exception.cause is PageSourceInvalidException)
        assertTrue(exception.cause!!.message!!.contains("without seeing a doctype"), exception.cause!!.message)
        val files = screenshotDir.listFiles()!!.sorted()
        // 00001 comes from screenshotFullPage, so both kinds of screenshot share one counter.
        assertEquals(listOf("00000-actions.png", "00001-actions.png"), files.map { it.name })
        files.forEach { assertNotNull(ImageIO.read(it)) }
        // Only the raw source is logged, because the pretty variant fails validation before it
        // logs anything.
        assertEquals(listOf("browser page source:\n===\n" + driver.pageSource + "\n==="), logRecorder.messages)
        logRecorder.close()
    }

    @Test
    fun assertThatRunsTheActionsOnlyOnMismatch() {
        val screenshotDir = newScreenshotDir()
        val seleniumHelper = SeleniumHelper(screenshotDir)
        driver.get(dataUrl(STATIC_PAGE))
        // A matching value runs no actions, so no file appears.
        SeleniumAssertionHelper.assertThat("a", equalTo("a"), seleniumHelper, driver, "match",
                WaitExceptionActions.screenshot())
        assertEquals(0, screenshotDir.list()!!.size)
        assertThrows(AssertionError::class.java) {
            SeleniumAssertionHelper.assertThat("a", equalTo("b"), seleniumHelper, driver, "mismatch",
                    WaitExceptionActions.screenshot())
        }
        assertEquals(listOf("00000-mismatch.png"), screenshotDir.list()!!.toList())
        // A call without any action is rejected even when the value matches.
        assertThrows(IllegalArgumentException::class.java) {
            SeleniumAssertionHelper.assertThat("a", equalTo("a"), seleniumHelper, driver, "no actions")
        }
    }

    /**
     * A PageFactory page object: gone becomes a proxy that looks the element up again on each use.
     */
    class DelayedPage {
        @FindBy(id = "gone")
        lateinit var gone: WebElement
    }

    @Test
    fun absenceOfWebElementHoldsOnceAFoundByElementIsGone() {
        driver.get(dataUrl(DELAYED_PAGE))
        val page = PageFactory.initElements(driver, DelayedPage::class.java)
        // Through the proxy, absence shows up as the lookup failing. Before the timer the element
        // is still there, so apply returns false.
        val condition = SeleniumHelper.absenceOfWebElement(page.gone)
        assertFalse(condition.apply(driver)!!)
        SeleniumHelper(newScreenshotDir()).webDriverWait(driver, condition)
        assertTrue(condition.apply(driver)!!)

        driver.get(dataUrl(DELAYED_PAGE))
        // A directly found element goes stale once it is removed, which is the other case
        // absenceOfWebElement has to treat as absent.
        val found = driver.findElement(By.id("gone"))
        SeleniumHelper(newScreenshotDir()).webDriverWait(driver, SeleniumHelper.absenceOfWebElement(found))
        assertTrue(SeleniumHelper.absenceOfWebElement(found).apply(driver)!!)
    }

    @Test
    fun textToBePresentInElementWithTextWaitsLikeSeleniumsCondition() {
        driver.get(dataUrl(DELAYED_PAGE))
        val title = driver.findElement(By.id("message"))
        val seleniumHelper = SeleniumHelper(newScreenshotDir())
        // An inner class of the helper instance, hence the seleniumHelper prefix. It exposes its
        // expected text and describes itself exactly as Selenium's textToBePresentInElement does.
        val condition = seleniumHelper.TextToBePresentInElementWithText(title, "Saved later")
        assertEquals("Saved later", condition.text)
        assertEquals(ExpectedConditions.textToBePresentInElement(title, "Saved later").toString(), condition.toString())
        seleniumHelper.webDriverWait(driver, condition)
        assertEquals("Saved later", title.text)
    }

    companion object {
        const val STATIC_PAGE = "<!DOCTYPE html><html><head><title>static</title></head><body><p>static</p></body></html>"
        /**
         * The 700 ms timer sets the title, changes #message and removes #gone together, and every
         * wait in this class targets one of these changes.
         */
        const val DELAYED_PAGE = "<!DOCTYPE html><html><head><title>start</title></head><body>" +
                "<div id=\"message\">Saved</div><p id=\"gone\">gone soon</p>" +
                "<script>setTimeout(function() { document.title = 'ready';" +
                " document.getElementById('message').textContent = 'Saved later';" +
                " document.getElementById('gone').remove(); }, 700);</script></body></html>"
    }
}
