package de.melnolia.selenium.tools

import org.openqa.selenium.WebDriver
import org.slf4j.Logger

/**
 * Factories for common WaitExceptionAction instances. Each call returns a new object, and the
 * logging variants keep the logger passed in.
 */
object WaitExceptionActions {
    /**
     * Returns an action which takes a screenshot.
     *
     * @return the action
     *
     * @see SeleniumHelper.screenshot
     */
    fun screenshot(): WaitExceptionAction = object : WaitExceptionAction {
        override fun perform(seleniumHelper: SeleniumHelper, webDriver: WebDriver, description: String) {
            // The element description is passed on as the screenshot's base name.
            seleniumHelper.screenshot(browser = webDriver,
                    description = description)
        }
    }

    /**
     * Returns an action which takes a full page screenshot.
     *
     * @return the action
     *
     * @see SeleniumHelper.screenshotFullPage
     */
    fun screenshotFullPage(): WaitExceptionAction = object : WaitExceptionAction {
        override fun perform(seleniumHelper: SeleniumHelper, webDriver: WebDriver, description: String) {
            seleniumHelper.screenshotFullPage(browser = webDriver,
                    description = description)
        }
    }

    /**
     * Returns an action which logs the page source via SLF4J.
     *
     * @param logger the SLF4J [Logger] instance used for logging
     * @return the action
     *
     * @see SeleniumHelper.logPageSource
     */
    fun logPageSource(logger: Logger): WaitExceptionAction = object : WaitExceptionAction {
        override fun perform(seleniumHelper: SeleniumHelper, webDriver: WebDriver, description: String) {
            // The description is not used; only the page source is written through the logger
            // given to the factory.
            seleniumHelper.logPageSource(browser = webDriver,
                    logger = logger)
        }
    }

    /**
     * Returns an action which logs the pretty printed page source via SLF4J.
     *
     * @param logger the SLF4J [Logger] instance used for logging
     * @return the action
     *
     * @see SeleniumHelper.logPageSourcePretty
     */
    fun logPageSourcePretty(logger: Logger): WaitExceptionAction = object : WaitExceptionAction {
        override fun perform(seleniumHelper: SeleniumHelper, webDriver: WebDriver, description: String) {
            // As in logPageSource, the description is not used here.
            seleniumHelper.logPageSourcePretty(browser = webDriver,
                    logger = logger)
        }
    }
}
