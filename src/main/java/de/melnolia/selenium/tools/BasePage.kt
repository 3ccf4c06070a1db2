package de.melnolia.selenium.tools

import org.openqa.selenium.JavascriptExecutor
import org.openqa.selenium.WebDriver
import org.openqa.selenium.support.ui.ExpectedCondition

/**
 * A basic implementation helps with the commonalities between different pages.
 */
open class BasePage(
        private val webDriver: WebDriver) {

    /**
     * Waits until the page is opened by waiting for the web driver's completion
     * via JavaScript.
     *
     * @param seleniumHelper the [SeleniumHelper] used to configure waiting
     */
    @Throws(WebDriverWaitException::class)
    fun waitForPageOpened(seleniumHelper: SeleniumHelper) {
        // The page's own driver is polled here, not the one passed to the condition.
        seleniumHelper.webDriverWait(webDriver, object: ExpectedCondition<Boolean> {
            // The driver must implement JavascriptExecutor or this cast throws ClassCastException.
            // Only the exact value "complete" ends the wait; "loading" and "interactive" keep it
            // polling.
            override fun apply(input: WebDriver?): Boolean? = "complete" == (webDriver as JavascriptExecutor).executeScript("return document.readyState;")
        })
    }
}
