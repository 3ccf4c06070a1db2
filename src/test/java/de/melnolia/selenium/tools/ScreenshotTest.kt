/*
 * Checks where screenshots go, as chosen by the screenshotOutputMode system property. By default
 * or with "file" they are numbered PNG files; with "base64" and "base64-gzip" they are Base64 text
 * in the log; any other value gives IllegalArgumentException. It also checks that a driver unable
 * to take screenshots yields none and that full-page screenshots are taller than the window. The
 * property is JVM-wide state, so it's cleared after each test along with the captured log
 * messages.
 */
package de.melnolia.selenium.tools

import java.io.ByteArrayInputStream
import java.io.File
import java.lang.reflect.Proxy
import java.util.Base64
import java.util.zip.GZIPInputStream
import javax.imageio.ImageIO
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.openqa.selenium.WebDriver

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ScreenshotTest {
    private val driver = startHeadlessChromium()
    /**
     * Listens under SeleniumHelper's class name, the logger that the Base64 modes write to.
     */
    private val logRecorder = LogRecorder(SeleniumHelper::class.java.name)

    @AfterAll
    fun quit() {
        driver.quit()
        logRecorder.close()
    }

    @AfterEach
    fun clearOutputMode() {
        System.clearProperty("screenshotOutputMode")
        logRecorder.messages.clear()
    }

    /**
     * The image logged between the screenshot markers in the last message.
     */
    private fun loggedImage(gzip: Boolean): ByteArray {
        // The encoded image lies between the first "\n---\n" and the next "\n---". For example,
        // "...'plain':\n---\nABC=\n---" yields "ABC=".
        val encoded = logRecorder.messages.last().substringAfter("\n---\n").substringBefore("\n---")
        val bytes = Base64.getDecoder().decode(encoded)
        // In base64-gzip mode the decoded bytes are a gzip stream, so they are inflated before
        // ImageIO reads the PNG.
        return if (gzip) GZIPInputStream(ByteArrayInputStream(bytes)).readBytes() else bytes
    }

    @Test
    fun screenshotsAreNumberedPngFilesByDefault() {
        val screenshotDir = newScreenshotDir()
        val seleniumHelper = SeleniumHelper(screenshotDir)
        driver.get(dataUrl(WaitTest.STATIC_PAGE))
        // The first screenshot is taken without the property and the second with "file". Both must
        // write files, and the counter goes on across calls: 00000, then 00001.
        seleniumHelper.screenshot(driver, "login")
        System.setProperty("screenshotOutputMode", "file")
        seleniumHelper.screenshot(driver, "login")
        // Sorted because the order of listFiles isn't defined.
        val files = screenshotDir.listFiles()!!.sorted()
        assertEquals(listOf("00000-login.png", "00001-login.png"), files.map { it.name })
        files.forEach { assertNotNull(ImageIO.read(it)) }
    }

    @Test
    fun screenshotsAreLoggedInTheBase64Modes() {
        val screenshotDir = newScreenshotDir()
        val seleniumHelper = SeleniumHelper(screenshotDir)
        driver.get(dataUrl(WaitTest.STATIC_PAGE))
        System.setProperty("screenshotOutputMode", "base64")
        seleniumHelper.screenshot(driver, "plain")
        assertTrue(logRecorder.messages.last().startsWith("base64 encoding of screenshot with description 'plain':\n---\n"))
        assertNotNull(ImageIO.read(ByteArrayInputStream(loggedImage(false))))
        System.setProperty("screenshotOutputMode", "base64-gzip")
        seleniumHelper.screenshot(driver, "gzip")
        assertNotNull(ImageIO.read(ByteArrayInputStream(loggedImage(true))))
        // Neither Base64 mode may write a file into the directory.
        assertEquals(0, screenshotDir.list()!!.size)
        System.setProperty("screenshotOutputMode", "jpeg")
        // An unknown mode is rejected by both screenshot and screenshotFullPage.
        assertThrows(IllegalArgumentException::class.java) { seleniumHelper.screenshot(driver, "other") }
        assertThrows(IllegalArgumentException::class.java) { seleniumHelper.screenshotFullPage(driver, "other") }
    }

    @Test
    fun driverWithoutScreenshotsIsSkipped() {
        val screenshotDir = newScreenshotDir()
        val seleniumHelper = SeleniumHelper(screenshotDir)
        // A JDK proxy that implements only WebDriver, not TakesScreenshot, and whose every method
        // returns null. The helper has to skip it without writing a file or throwing.
        val driverWithoutScreenshots = Proxy.newProxyInstance(javaClass.classLoader,
                arrayOf(WebDriver::class.java)) { _, _, _ -> null } as WebDriver
        seleniumHelper.screenshot(driverWithoutScreenshots, "skipped")
        assertEquals(0, screenshotDir.list()!!.size)
    }

    @Test
    fun fullPageScreenshotIsTallerThanTheWindowInEachMode() {
        val screenshotDir = newScreenshotDir()
        val seleniumHelper = SeleniumHelper(screenshotDir)
        // The 1200 px div makes the page taller than the 800x600 window, so a full-page image must
        // exceed the window height.
        driver.get(dataUrl("<!DOCTYPE html><html><head><title>tall</title></head>" +
                "<body><div style=\"height: 1200px\">tall</div></body></html>"))
        val windowHeight = driver.manage().window().size.height
        seleniumHelper.screenshotFullPage(driver, "page")
        val image = ImageIO.read(File(screenshotDir, "00000-page.png"))
        assertTrue(image.height > windowHeight, "image height ${image.height}, window height $windowHeight")
        System.setProperty("screenshotOutputMode", "base64")
        seleniumHelper.screenshotFullPage(driver, "page")
        // Each Base64 mode must capture the same full height as the file mode.
        assertEquals(image.height, ImageIO.read(ByteArrayInputStream(loggedImage(false))).height)
        System.setProperty("screenshotOutputMode", "base64-gzip")
        seleniumHelper.screenshotFullPage(driver, "page")
        assertEquals(image.height, ImageIO.read(ByteArrayInputStream(loggedImage(true))).height)
    }
}
