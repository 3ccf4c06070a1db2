package de.melnolia.selenium.tools

import org.openqa.selenium.WebDriver

/**
 * The interface is implemented to customize the action undertaken if a
 * [de.melnolia.selenium.tools.WebDriverWaitException] occurs.
 */
interface WaitExceptionAction {
    /**
     * The operations performed after an exception occured.
     *
     * @param seleniumHelper the [SeleniumHelper] to use
     * @param webDriver the web driver the exception occurred in
     * @param description An optional argument to describe the element the
     *     operation performed on which lead to the exception
     */
    @Throws(WebDriverWaitException::class)
    fun perform(seleniumHelper: SeleniumHelper,
                webDriver: WebDriver,
                description: String)
}
