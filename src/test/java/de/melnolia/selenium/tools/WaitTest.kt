package de.melnolia.selenium.tools

import com.natpryce.hamkrest.equalTo
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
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
    private val screenshotDir: File = File(Files.createTempDirectory("wait-test").toFile(), "screenshots")
    private val seleniumHelper = SeleniumHelper(3, screenshotDir)

    @AfterAll
    fun quit() {
        driver.quit()
    }

    @Test
    fun waitForPageOpenedReturnsOnceTheDocumentIsComplete() {
        driver.get(dataUrl(DELAYED_PAGE))
        BasePage(driver).waitForPageOpened(seleniumHelper)
        assertEquals("complete", driver.executeScript("return document.readyState;"))
    }

    companion object {
        const val DELAYED_PAGE = "<!DOCTYPE html><html><head><title>start</title></head><body>" +
                "<div id=\"message\">Saved</div><p id=\"gone\">gone soon</p>" +
                "<script>setTimeout(function() { document.title = 'ready';" +
                " document.getElementById('gone').remove(); }, 700);</script></body></html>"
    }
}
