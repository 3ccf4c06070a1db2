/*
 * Runs a short end-to-end example in headless Chromium. It writes a static HTML page to a temp
 * file, loads it through its file URI and waits for it to open. It then logs its source
 * pretty-printed after validation and saves one screenshot, whose path it prints.
 * startHeadlessChromium is also the driver factory that every browser-based test class in this
 * package calls.
 */
package de.melnolia.selenium.tools

import de.melnolia.jsf.validation.service.ValidatorMessageSeverity
import java.io.File
import java.nio.file.Files
import org.openqa.selenium.chrome.ChromeDriver
import org.openqa.selenium.chrome.ChromeOptions
import org.slf4j.LoggerFactory

/**
 * Starts Debian's Chromium headless through its ChromeDriver.
 */
fun startHeadlessChromium(): ChromeDriver {
    // Selenium reads this system property when the ChromeDriver is built, so it has to be set
    // before the constructor runs.
    System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver")
    val options = ChromeOptions()
    options.setBinary("/usr/bin/chromium")
    // --no-sandbox and --disable-dev-shm-usage let Chromium start where sandboxing or shared
    // memory is restricted. The fixed 800x600 window gives screenshots a known size.
    options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
            "--no-first-run", "--disable-background-networking", "--disable-component-update",
            "--disable-sync", "--window-size=800,600")
    return ChromeDriver(options)
}

/**
 * The library's short example: opens a page it wrote, waits for it, validates and logs it and
 * takes a screenshot.
 */
fun main() {
    val page = Files.createTempFile("example", ".html")
    Files.writeString(page, "<!DOCTYPE html><html lang=\"en\"><head><title>Example</title></head>"
            + "<body><h1>Hello</h1></body></html>")
    val screenshotDir = Files.createTempDirectory("example-screenshots").toFile()
    val seleniumHelper = SeleniumHelper(screenshotDir)
    val driver = startHeadlessChromium()
    try {
        driver.get(page.toUri().toString())
        BasePage(driver).waitForPageOpened(seleniumHelper)
        // Chrome's page source has no doctype.
        seleniumHelper.logPageSourcePretty(driver, LoggerFactory.getLogger("example"),
                ValidatorMessageSeverity.WARNING, SeleniumHelper.MISSING_DOCTYPE_MESSAGE_MATCHER)
        seleniumHelper.screenshot(driver, "example")
        // The name assumes this is the helper's first screenshot into a fresh directory, so the
        // counter prefix is 00000.
        println("screenshot: " + File(screenshotDir, "00000-example.png"))
    } finally {
        // Quitting in finally ends the browser process even when waiting, validation or the
        // screenshot throws.
        driver.quit()
    }
}
