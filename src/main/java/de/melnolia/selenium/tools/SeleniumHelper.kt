package de.melnolia.selenium.tools

import com.natpryce.hamkrest.Matcher
import com.natpryce.hamkrest.nothing
import de.melnolia.jsf.validation.service.MemoryValidationService
import de.melnolia.jsf.validation.service.MessageValidatorMessageMatcher
import de.melnolia.jsf.validation.service.ValidationService
import de.melnolia.jsf.validation.service.ValidatorMessage
import de.melnolia.jsf.validation.service.ValidatorMessageSeverity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Base64
import java.util.HashSet
import java.util.function.Function
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import javax.xml.parsers.ParserConfigurationException
import org.apache.commons.collections4.iterators.PermutationIterator
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.apache.commons.lang3.RandomStringUtils
import org.apache.commons.lang3.StringUtils
import org.apache.http.HttpResponse
import org.jsoup.Jsoup
import org.openqa.selenium.By
import org.openqa.selenium.JavascriptExecutor
import org.openqa.selenium.NoSuchElementException
import org.openqa.selenium.OutputType
import org.openqa.selenium.StaleElementReferenceException
import org.openqa.selenium.TakesScreenshot
import org.openqa.selenium.TimeoutException
import org.openqa.selenium.WebDriver
import org.openqa.selenium.WebElement
import org.openqa.selenium.support.ui.ExpectedCondition
import org.openqa.selenium.support.ui.ExpectedConditions
import org.openqa.selenium.support.ui.FluentWait
import org.openqa.selenium.support.ui.WebDriverWait
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.xml.sax.SAXException
import ru.yandex.qatools.ashot.AShot
import ru.yandex.qatools.ashot.Screenshot
import ru.yandex.qatools.ashot.shooting.ShootingStrategies

/**
 * Provides methods which come in handy for testing with
 * [Selenium](https://www.seleniumhq.org/).
 *
 * Within Selenium matchers have to be used immediately because the DOM on
 * the browser instance can are rebuilt at some point and invalidate all
 * previously retrieved [WebElement] matchers.
 */
open class SeleniumHelper @JvmOverloads constructor(
        /**
         * The start marker used for browser output in
         * [.screenshot].
         */
        private val screenshotStartMarker: String,
        /**
         * The end marker used for browser output in
         * [.screenshot].
         */
        screenshotEndMarker: String,
        /**
         * The start marker used for browser output in
         * [.logPageSourcePretty].
         */
        private val pageSourceStartMarker: String,
        /**
         * The end marker used for browser output in
         * [.logPageSourcePretty].
         */
        private val pageSourceEndMarker: String,
        /**
         * The default time out used for [FluentWait] in this class.
         */
        private val webDriverWaitTimeout: Int,
        /**
         * The directory used to store screenshots in. Is created if it
         * doesn't exist, otherwise it must be an empty directory.
         */
        screenshotDir: File,
        /**
         * Used to valide page souces.
         */
        private val validationService: ValidationService = MemoryValidationService(true)) {
    private val screenshotDir: File
    /**
     * The current screenshot counter to generate the filename in
     * [.screenshot].
     */
    private var screenshotCounter = 0
    private val screenshotEndMarker: String = screenshotEndMarker

    init {
        if (!screenshotDir.exists()) {
            Files.createDirectories(screenshotDir.toPath())
        } else if (screenshotDir.exists()) {
            if (!screenshotDir.isDirectory) {
                throw IllegalArgumentException("screenshot directory '" +
                        screenshotDir.absolutePath + "' points to an " +
                        "existing path which is not a directory")
            }
            // The directory must be empty because file names are numbered from 00000 by this
            // instance. An existing empty directory is accepted as is.
            if (screenshotDir.list().size != 0) {
                throw IllegalArgumentException("screenshot directory '" +
                        screenshotDir.absolutePath + "' points to an " +
                        "existing directory which is not empty")
            }
        }
        this.screenshotDir = screenshotDir
        // This is logged so screenshot files can be found, especially in a temporary directory.
        LOGGER.info("screenshot directory is '" + screenshotDir.absolutePath + '\'')
    }

    /**
     * Every instance gets a fresh temporary directory, so the empty-directory check always passes.
     * Creating it may throw IOException.
     */
    @JvmOverloads
    @Throws(IOException::class)
    constructor(webDriverWaitTimeout: Int = WEB_DRIVER_WAIT_TIMEOUT_DEFAULT) : this(
            SCREENSHOT_START_MARKER_DEFAULT,
            SCREENSHOT_END_MARKER_DEFAULT,
            PAGE_SOURCE_START_MARKER_DEFAULT,
            PAGE_SOURCE_END_MARKER_DEFAULT,
            webDriverWaitTimeout,
            Files.createTempDirectory("selenium-helper-screenshots").toFile())

    constructor(screenshotDir: File) : this(
            SCREENSHOT_START_MARKER_DEFAULT,
            SCREENSHOT_END_MARKER_DEFAULT,
            PAGE_SOURCE_START_MARKER_DEFAULT,
            PAGE_SOURCE_END_MARKER_DEFAULT,
            WEB_DRIVER_WAIT_TIMEOUT_DEFAULT,
            screenshotDir)

    constructor(webDriverWaitTimeout: Int, screenshotDir: File) : this(
            SCREENSHOT_START_MARKER_DEFAULT,
            SCREENSHOT_END_MARKER_DEFAULT,
            PAGE_SOURCE_START_MARKER_DEFAULT,
            PAGE_SOURCE_END_MARKER_DEFAULT,
            webDriverWaitTimeout,
            screenshotDir)

    /**
     * Converts the specified array of bytes into a
     * compressed base64 string. The algorithm used performs the following steps:
     *
     *  1. GZIP compression
     *  1. Base64 encoding
     *
     *
     * @param screenshotBytes the byte array to build the compressed base64
     * string
     * from
     * @return the compressed base64 string
     */
    @Throws(IOException::class)
    private fun compressGzipAndEncodeBytes(screenshotBytes: ByteArray): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        val gZIPOutputStream = GZIPOutputStream(byteArrayOutputStream)
        val screenshotBytesInputStream = ByteArrayInputStream(screenshotBytes)
        IOUtils.copy(screenshotBytesInputStream, gZIPOutputStream)
        // finishes the compressed data and writes the GZIP trailer
        gZIPOutputStream.close()
        // This must be read after close(). Reading before the GZIP trailer is written yields an
        // incomplete stream.
        val compressedScreenshotBytes = byteArrayOutputStream.toByteArray()
        // Base64 uses 4 characters per 3 bytes, so 30 compressed bytes become 40 characters.
        val compressedScreenshotBase64 = Base64.getEncoder().encodeToString(compressedScreenshotBytes)
        return compressedScreenshotBase64
    }

    /**
     * Logs a string representing the encoding of a screenshot in the
     * output mode specified by the system property `screenshotOutputMode`
     * enclosed in `screenshotStartMarker` and `screenshotEndMarker` or saves
     * the screenshot in the screenshot directory.
     *
     * @param browser                    the browser
     * @param description                a short description to identify the output in the logs (shouldn't
     * contain special symbols and may be empty)
     */
    @JvmOverloads
    @Throws(WebDriverWaitException::class)
    fun screenshot(browser: WebDriver, description: String = NO_DESCRIPTION) {
        // Drivers without screenshot support are skipped silently and the counter does not
        // advance.
        if (browser !is TakesScreenshot) {
            LOGGER.debug("browser doesn't support taking screenshots")
            return
        }
        // The property is read on every call, so the mode can change between screenshots. Without
        // it, screenshots go to files.
        val screenshotOutputMode = System.getProperty(SCREENSHOT_OUTPUT_MODE_PROPERTY_NAME,
                SCREENSHOT_OUTPUT_MODE_FILE)
        when (screenshotOutputMode) {
            SCREENSHOT_OUTPUT_MODE_BASE64_GZIP -> {
                val screenshotBytes = browser.getScreenshotAs(OutputType.BYTES)
                val compressedScreenshotBase64 = try {
                    compressGzipAndEncodeBytes(screenshotBytes)
                } catch (ex: IOException) {
                    // IOException is wrapped so callers only deal with WebDriverWaitException.
                    throw WebDriverWaitException(ex)
                }
                LOGGER.info("gzip compresed base64 encoding of screenshot with description '" +
                        description + "':\n" +
                        screenshotStartMarker +
                        '\n' +
                        compressedScreenshotBase64 +
                        '\n' +
                        screenshotEndMarker)
            }
            SCREENSHOT_OUTPUT_MODE_BASE64 -> {
                val screenshotBase64 = browser.getScreenshotAs(OutputType.BASE64)
                LOGGER.info("base64 encoding of screenshot with description '" +
                        description + "':\n" +
                        screenshotStartMarker +
                        '\n' +
                        screenshotBase64 +
                        '\n' +
                        screenshotEndMarker)
            }
            SCREENSHOT_OUTPUT_MODE_FILE -> {
                val scrFile = browser.getScreenshotAs(
                        OutputType.FILE)
                try {
                    FileUtils.copyFile(scrFile, File(screenshotDir,
                            generateScreenshotFilename(screenshotCounter, description)))
                } catch (ex: IOException) {
                    throw WebDriverWaitException(ex)
                }
            }
            else -> throw IllegalArgumentException("Illegal value '" +
                    screenshotOutputMode +
                    "' specified for property " + SCREENSHOT_OUTPUT_MODE_PROPERTY_NAME)
        }
        // The counter only advances after the output succeeded. An exception or an unknown mode
        // leaves it unchanged, so the next file reuses the same number. Base64 modes also advance
        // it, so file numbers count every screenshot taken.
        screenshotCounter++
    }

    /**
     * Takes a full page screenshot with AShot and outputs it in the mode
     * specified by the system property `screenshotOutputMode`.
     *
     * @param browser the browser
     * @param description a short description to identify the output in the logs (shouldn't
     * contain special symbols and may be empty)
     */
    @JvmOverloads
    @Throws(WebDriverWaitException::class)
    fun screenshotFullPage(browser: WebDriver?, description: String = NO_DESCRIPTION) {
        val fpScreenshot: Screenshot
        val screenshotOutputMode = System.getProperty(SCREENSHOT_OUTPUT_MODE_PROPERTY_NAME,
                SCREENSHOT_OUTPUT_MODE_FILE)

        when (screenshotOutputMode) {
            SCREENSHOT_OUTPUT_MODE_BASE64_GZIP -> {
                // The page is captured viewport by viewport and stitched together, waiting 1000 ms
                // after each scroll.
                fpScreenshot = AShot()
                        .shootingStrategy(ShootingStrategies.viewportPasting(1000))
                        .takeScreenshot(browser)
                val imageOutputStream = ByteArrayOutputStream()
                try {
                    ImageIO.write(fpScreenshot.image, "PNG", imageOutputStream)
                    val bs = imageOutputStream.toByteArray()
                    val compressedScreenshotBase64 = compressGzipAndEncodeBytes(bs)
                    LOGGER.info("gzip compresed base64 encoding of screenshot with description '" +
                            description + "':\n" +
                            screenshotStartMarker +
                            '\n' +
                            compressedScreenshotBase64 +
                            '\n' +
                            screenshotEndMarker)
                } catch (ex: IOException) {
                    throw WebDriverWaitException(ex)
                }
            }
            SCREENSHOT_OUTPUT_MODE_BASE64 -> {
                fpScreenshot = AShot()
                        .shootingStrategy(ShootingStrategies.viewportPasting(1000))
                        .takeScreenshot(browser)
                val imageOutputStream = ByteArrayOutputStream()
                try {
                    ImageIO.write(fpScreenshot.image, "PNG", imageOutputStream)
                } catch (ex: IOException) {
                    throw WebDriverWaitException(ex)
                }
                // Encoding stays outside the try because only the PNG write can throw IOException.
                val screenshotBase64 = Base64.getEncoder().encodeToString(imageOutputStream.toByteArray())
                LOGGER.info("base64 encoding of screenshot with description '" +
                        description + "':\n" +
                        screenshotStartMarker +
                        '\n' +
                        screenshotBase64 +
                        '\n' +
                        screenshotEndMarker)
            }
            SCREENSHOT_OUTPUT_MODE_FILE -> {
                fpScreenshot = AShot()
                        .shootingStrategy(ShootingStrategies.viewportPasting(1000))
                        .takeScreenshot(browser)
                val outputFile = File(screenshotDir, generateScreenshotFilename(
                        screenshotCounter,
                        description))
                // Only full-page file mode logs the file name.
                LOGGER.info("screenshot output filename: {}", outputFile.name)
                try {
                    ImageIO.write(fpScreenshot.image, "PNG", outputFile)
                } catch (ex: IOException) {
                    throw WebDriverWaitException(ex)
                }
            }
            else -> throw IllegalArgumentException("Illegal value '" +
                    screenshotOutputMode +
                    "' specified for property " + SCREENSHOT_OUTPUT_MODE_PROPERTY_NAME)
        }
        screenshotCounter++
    }

    /**
     * Generates the filename used to save a screenshot to.
     *
     * @param screenshotNumber the screenshot number (used to create separate
     * screenshot files
     * for multiple screenshots taken during testing)
     * @param description      a short description to identify the output in the logs (shouldn't
     * contain special symbols and may be empty)
     * @return the generated screenshot filename
     */
    private fun generateScreenshotFilename(
            screenshotNumber: Int,
            description: String): String {
        // With counter 7 and description "login" this gives "00007-login.png". The description is
        // inserted verbatim. Zero padding keeps files sorted up to 99999; larger numbers get more
        // digits.
        val retValue = String.format("%05d-%s.png",
                screenshotNumber,
                description)
        return retValue
    }

    /**
     * Logs the source code of the page source of `browser` like
     * [WebDriver.getPageSource] but with pretty printing after validating
     * it.
     *
     * @param validationMinimumLevel the minimum level of validation messages
     * which cause an exception
     * @param ignore messages matching to this matcher will be ignored
     * @throws WebDriverWaitException if [.validatePageSource] throws
     */
    @JvmOverloads
    @Throws(WebDriverWaitException::class)
    fun logPageSourcePretty(
            browser: WebDriver,
            logger: Logger,
            validationMinimumLevel: ValidatorMessageSeverity = ValidatorMessageSeverity.WARNING,
            ignore: Matcher<ValidatorMessage> = nothing) {
        // Validation runs first, so invalid source is never logged. Its checked exceptions are
        // wrapped in WebDriverWaitException.
        val pageSource = browser.pageSource
        try {
            // This passes `nothing` as the default ignore matcher, so a missing doctype is
            // reported here. validatePageSource's own default ignores it.
            validatePageSource(pageSource = pageSource,
                    minimumLevel = validationMinimumLevel,
                    ignore = ignore)
        } catch (ex: SAXException) {
            throw WebDriverWaitException(ex)
        } catch (ex: IOException) {
            throw WebDriverWaitException(ex)
        } catch (ex: PageSourceInvalidException) {
            throw WebDriverWaitException(ex)
        }
        val pageSourcePretty = prettyPrintPageSource(pageSource)
        logPageSource(LOG_DESCRIPTION_PAGE_SOURCE, pageSourcePretty, logger)
    }

    /**
     * Logs the page source of `browser` as returned by
     * [WebDriver.getPageSource].
     *
     * @param browser the browser
     * @param logger an SLF4J logger
     */
    fun logPageSource(
            browser: WebDriver,
            logger: Logger) {
        val pageSource = browser.pageSource
        logPageSource(LOG_DESCRIPTION_PAGE_SOURCE, pageSource, logger)
    }

    /**
     * Makes a get request to `url`, validates the response and logs
     * the content pretty-printed.
     *
     * @param url the URL of the page to be validated
     * @param validationMinimumLevel The minimum level to throw. Set this to
     * [ValidatorMessageSeverity.DEBUG] to make every message provoke
     * throwing an exception except for internal debug message.
     * @throws IOException if [.validatePageSource] throws
     * @throws SAXException if [.validatePageSource] throws
     * @throws PageSourceInvalidException if [.validatePageSource] throws
     */
    @Throws(IOException::class, SAXException::class, PageSourceInvalidException::class)
    fun logPageSourceURLPretty(
            url: URL,
            logger: Logger,
            validationMinimumLevel: ValidatorMessageSeverity,
            ignore: Matcher<ValidatorMessage>) {
        // The response body is decoded as UTF-8, not with a charset taken from the response.
        val pageSource = IOUtils.toString(url, StandardCharsets.UTF_8)
        validatePageSource(pageSource = pageSource,
                minimumLevel = validationMinimumLevel,
                ignore = ignore)
        val pageSourcePretty = prettyPrintPageSource(pageSource)
        logPageSource(LOG_DESCRIPTION_PAGE_SOURCE, pageSourcePretty, logger)
    }

    /**
     *
     * @param description
     * @param pageSource
     * @param logger
     */
    private fun logPageSource(
            description: String,
            pageSource: String,
            logger: Logger) {
        logger.info(description +
                ":\n" +
                pageSourceStartMarker +
                '\n' +
                pageSource +
                '\n' +
                pageSourceEndMarker)
    }

    /**
     * Validates `pageSource`.
     *
     * @param pageSource   the source code optionally containing directives to
     * process (you may strip them manually prior to passing the code to this
     * method)
     * @param minimumLevel The minimum level to throw. Set this to
     * [ValidatorMessageSeverity.DEBUG] to make every message provoke
     * throwing an exception except for internal debug message.
     * @throws PageSourceInvalidException if the page source is invalid (or
     * isn't valid `validationMinimumLevel`)
     * @param ignore messages matching to this matcher will be ignored
     */
    @JvmOverloads
    @Throws(SAXException::class, IOException::class, PageSourceInvalidException::class)
    fun validatePageSource(
            pageSource: String,
            minimumLevel: ValidatorMessageSeverity = ValidatorMessageSeverity.WARNING,
            ignore: Matcher<ValidatorMessage> = MISSING_DOCTYPE_MESSAGE_MATCHER) {
        // The validation service always receives UTF-8 bytes.
        val inputStream = ByteArrayInputStream(
                pageSource.toByteArray(StandardCharsets.UTF_8))
        val violations = validationService.validateMessages(inputStream,
                minimumLevel,
                ignore)
        // Any message at or above the minimum level that the ignore matcher doesn't match makes
        // the page invalid.
        if (violations.isNotEmpty()) {
            throw PageSourceInvalidException(
                    ValidationService.transformValidatorResponse(
                            violations))
        }
    }

    /**
     * Logs the pretty-printed outer HTML of the second child node of the
     * document.
     *
     * @param logger an SLF4J logger
     */
    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    fun logDOMTree(
            browser: JavascriptExecutor,
            logger: Logger) {
        // With a doctype, node 0 is the doctype and node 1 the html element. If there is no second
        // node the script returns null and the cast throws.
        val htmlOuterHtml = browser.executeScript("return document.childNodes[1].outerHTML;") as String
        val pageSourcePretty = prettyPrintPageSource(htmlOuterHtml)
        logPageSource(LOG_DESCRIPTION_DOM_TREE, pageSourcePretty, logger)
    }

    /**
     *
     * @param pageSource
     * @return
     */
    private fun prettyPrintPageSource(pageSource: String): String {
        val doc = Jsoup.parse(pageSource)
        doc.outputSettings().prettyPrint(true)
        val pageSourcePretty = doc.html()
        // For doctype-prefixed source both strings are compared from their first "<html" onward,
        // so the doctype line's formatting does not take part.
        if (StringUtils.startsWithIgnoreCase(pageSource,
                        DOCTYPE_TEMPLATE)) {
            assert(StringUtils.startsWithIgnoreCase(pageSource,
                    DOCTYPE_TEMPLATE))
            // This is only checked with assertions enabled. Without "<html", indexOf returns -1
            // and substring(-1) throws.
            assert(pageSource.contains("<html", ignoreCase = true)) { "pageSource doesn't contain '<html': $pageSource" }
            // the result of the whitespace-insensitive comparison isn't checked
            pageSource.substring(pageSource.indexOf("<html", ignoreCase = true))
                    .replace(Regex(WHITESPACE_TEMPLATE), "") ==
                    pageSourcePretty.substring(pageSourcePretty.indexOf("<html"))
                            .replace(Regex(WHITESPACE_TEMPLATE), "")
        } else {
            // the result of the whitespace-insensitive comparison isn't checked
            pageSource.replace(Regex(WHITESPACE_TEMPLATE), "") ==
                    pageSourcePretty
                            .replace(Regex(WHITESPACE_TEMPLATE),
                                    "")
        }
        // The result is always Jsoup's re-serialized document, whatever the comparisons above
        // yield.
        return pageSourcePretty
    }

    /**
     * A convencience method for use with [WebDriverWait].
     *
     * @param condition the return type is ignored
     * @see WebDriverWait.until
     * @see WebDriverWait
     */
    @Throws(WebDriverWaitException::class)
    fun <V> webDriverWait(
            browser: WebDriver,
            condition: Function<in WebDriver, V>) {
        // Wait failures are reported with the description "no description".
        webDriverWait(browser, condition, NO_DESCRIPTION)
    }

    /**
     * A convencience method for use with [WebDriverWait].
     *
     * @param condition the return type is ignored
     * @see WebDriverWait.until
     * @see WebDriverWait
     */
    @Throws(WebDriverWaitException::class)
    fun <V> webDriverWait(
            browser: WebDriver,
            condition: Function<in WebDriver, V>,
            exceptionScreenshotDescription: String) {
        webDriverWait(browser, condition, exceptionScreenshotDescription, webDriverWaitTimeout)
    }

    /**
     * A convencience method for use with [WebDriverWait]. Internally uses
     * [.handleWaitException] whenever exceptions are thrown.
     *
     * @param condition                    the return type is ignored
     * @param exceptionScreenshotDescription the description used for screenshots when an exception counts
     * a screenshot
     * @param overrideWebDriverWaitTimeout the timeout as used in [WebDriverWait] (overrides the value
     * passed to the constructor of [SeleniumHelper]
     * @see WebDriverWait.until
     * @see WebDriverWait
     */
    @Throws(WebDriverWaitException::class)
    fun <V> webDriverWait(
            browser: WebDriver,
            condition: Function<in WebDriver, V>,
            exceptionScreenshotDescription: String,
            overrideWebDriverWaitTimeout: Int) {
        // By default, only a screenshot is taken when the wait fails.
        webDriverWait(browser, condition, exceptionScreenshotDescription, overrideWebDriverWaitTimeout, WaitExceptionActions.screenshot())
    }

    @Throws(WebDriverWaitException::class)
    fun <V> webDriverWait(
            browser: WebDriver,
            condition: Function<in WebDriver, V>,
            exceptionDescription: String,
            vararg waitExceptionActions: WaitExceptionAction) {
        webDriverWait(browser, condition, exceptionDescription, webDriverWaitTimeout, *waitExceptionActions)
    }

    /**
     * A convencience method for use with [WebDriverWait]. Internally uses
     * [.handleWaitException] whenever exceptions are thrown.
     *
     * @param condition                     the return type is ignored
     * @param overrideWebDriverWaitTimeout  the timeout as used in [WebDriverWait]
     * @param exceptionDescription          the description used for screenshots when an exception counts
     * a screenshot
     * @see WebDriverWait.until
     * @see WebDriverWait
     */
    @Throws(WebDriverWaitException::class)
    fun <V> webDriverWait(
            browser: WebDriver,
            condition: Function<in WebDriver, V>,
            exceptionDescription: String,
            overrideWebDriverWaitTimeout: Int,
            vararg waitExceptionActions: WaitExceptionAction) {
        // The timeout is in seconds. Actions run before the original Selenium exception is
        // rethrown unwrapped. A WebDriverWaitException thrown by an action replaces it.
        try {
            val webDriverWait = createWebDriverWait(browser,
                    overrideWebDriverWaitTimeout.toLong())
            webDriverWait.until(condition)
        } catch (ex: TimeoutException) {
            LOGGER.trace("WebDriverWait timed out, performing actions " +
                    waitExceptionActions + ", see nested exception for details",
                    ex)
            handleWaitException(browser,
                    "web driver wait timeout exception for element '" +
                            exceptionDescription + '\'',
                    *waitExceptionActions)
            throw ex
        } catch (ex: NoSuchElementException) {
            LOGGER.trace("NoSuchElementException occured, made screenshot, " + "see nested exception for details", ex)
            handleWaitException(browser,
                    "web driver wait no-such-element exception for element '" +
                            exceptionDescription + '\'',
                    *waitExceptionActions)
            throw ex
        }
    }

    /**
     * Handles exceptions thrown by Selenium.
     *
     * @param browser      the web driver causing the exception
     * @param description  a short description to identify the screenshot in
     * the logs (shouldn't contain special symbols)
     */
    @Throws(WebDriverWaitException::class)
    fun handleWaitException(
            browser: WebDriver,
            description: String,
            vararg waitExceptionActions: WaitExceptionAction) {
        // Actions run in the given order. An exception from one skips the rest, and an empty list
        // does nothing.
        for (waitExceptionAction in waitExceptionActions) {
            waitExceptionAction.perform(this,
                    browser,
                    description)
        }
    }

    @Throws(WebDriverWaitException::class)
    fun retrieveMessagesText(browser: WebDriver,
                             messages: WebElement): String {
        // No expected text, so this only waits for visibility and returns the text.
        return retrieveMessagesText(browser, messages, null, false)
    }

    /**
     * Handles waiting for `messages` becoming visible, retrieves the message
     * text and checks whether `expectedText` equals the retrieved message text.
     *
     * @param browser
     * @param messages
     * @param expectedText
     * @return the message text found in `messages`
     */
    @Throws(WebDriverWaitException::class)
    private fun retrieveMessagesText(browser: WebDriver,
                                     messages: WebElement,
                                     expectedText: String?,
                                     waitForExpectedText: Boolean): String {
        LOGGER.trace("retrieveMessagesText expectedText: $expectedText")
        LOGGER.trace("retrieveMessagesText messages.text: " + messages.text)
        val condition = ExpectedConditions.visibilityOf(messages)
        webDriverWait(browser = browser,
                condition = condition)
        // Without expected text, the visible text is returned as soon as the element is visible.
        if (expectedText != null) {
            if (waitForExpectedText) {
                try {
                    val textCondition = ExpectedConditions.textToBePresentInElement(messages,
                            expectedText)
                    webDriverWait(browser = browser,
                            condition = textCondition)
                } catch (ex: TimeoutException) {
                    throw MessageTextNotContainedException(expectedText,
                            messages.text)
                }
            }
            // textToBePresentInElement only checks that the text is contained, so exact equality
            // is checked here as well. For example, "Saved" is contained in "Saved twice" but
            // fails this check.
            if (expectedText != messages.text) {
                throw MessageTextNotContainedException(expectedText,
                        messages.text)
            }
        }
        val retValue = messages.text
        assert(expectedText == null || expectedText == retValue) { "expectedText '$expectedText' is not equal to retValue '$retValue'" }
        return retValue
    }

    /**
     * Handles waiting for `messages` becoming visible, retrieves the message
     * text and checks whether that text equals `messageText`.
     *
     * @param browser
     * @param messages
     * @param messageText
     */
    @JvmOverloads
    @Throws(WebDriverWaitException::class)
    fun assertMessagesContains(browser: WebDriver,
                               messages: WebElement,
                               messageText: String,
                               waitForMessageText: Boolean = false) {
        // retrieveMessagesText waits for visibility again. A mismatch surfaces as
        // MessageTextNotContainedException before the assertion, which only runs with assertions
        // enabled.
        val condition = ExpectedConditions.visibilityOf(messages)
        webDriverWait(browser = browser,
                condition = condition)
        val messagesText = retrieveMessagesText(browser = browser,
                messages = messages,
                expectedText = messageText,
                waitForExpectedText = waitForMessageText)
        val areEqual = messageText == messagesText
        assert(areEqual) { "Assertion failed" }
    }

    /**
     * Checks whether the text in `messages` equals any of the specified
     * `texts`.
     *
     * @param browser
     * @param messages
     * @param texts
     */
    @Throws(WebDriverWaitException::class)
    fun assertMessagesContainsAny(browser: WebDriver,
                                  messages: WebElement,
                                  texts: Set<String>) {
        // There has to be a first candidate to wait for.
        if (texts.isEmpty()) {
            throw IllegalArgumentException("texts mustn't be empty")
        }
        val textsItr: Iterator<String> = texts.iterator()
        // Only the first candidate in iteration order gets the full wait for its text, so if
        // another candidate is shown, this step can take the whole timeout before falling back.
        // Which text gets the wait depends on the iteration order of the set.
        var text = textsItr.next()
        try {
            retrieveMessagesText(browser,
                    messages,
                    text,
                    true)
            return
        } catch (ex: MessageTextNotContainedException) {
            // Fallback: the current text is read once and compared exactly against the remaining
            // candidates, with no further waiting.
            val messagesText = retrieveMessagesText(browser, messages)
            while (textsItr.hasNext()) {
                text = textsItr.next()
                if (text == messagesText) {
                    return
                }
            }
            LOGGER.trace("messages.innerHTML: " +
                    messages.getAttribute("innerHTML"))
            // The exception carries all candidates and the text actually shown.
            throw MessageTextNotContainedException(texts,
                    messages.text)
        }
    }

    /**
     * Creates a [FluentWait].
     *
     * @param webDriver the web driver to create the [FluentWait] for
     * @return the created [FluentWait]
     */
    protected open fun createFluentWait(webDriver: WebDriver): FluentWait<WebDriver> {
        // Subclasses can override this to use a customized wait. The base version keeps
        // FluentWait's own defaults.
        val retValue = FluentWait(webDriver)
        return retValue
    }

    /**
     * Creates a [WebDriverWait].
     *
     * @param webDriver        the web driver to create the [WebDriverWait] for
     * @param timeOutInSeconds the timeout seconds for the created
     * [WebDriverWait]
     * @return the created [WebDriverWait]
     */
    protected open fun createWebDriverWait(
            webDriver: WebDriver,
            timeOutInSeconds: Long): WebDriverWait {
        // Every webDriverWait overload goes through here, so overriding it changes all waits.
        val retValue = WebDriverWait(webDriver, timeOutInSeconds)
        return retValue
    }
    // <editor-fold desc="Inner classes" defaultstate="collapsed">
    /**
     * Wraps the instantiation of [ExpectedConditions.textToBePresentInElement]
     * in an inner class to make the text passed to the method accessible on
     * exceptions thrown by that.
     *
     */
    inner class TextToBePresentInElementWithText(private val element: WebElement, val text: String) : ExpectedCondition<Boolean> {
        /**
         * A new Selenium condition is built on each poll. It only adds access to `text`.
         */
        override fun apply(driver: WebDriver?): Boolean? {
            return ExpectedConditions.textToBePresentInElement(element,
                    text)
                    .apply(driver)
        }

        /**
         * This delegates so that timeout messages read like Selenium's own condition.
         */
        override fun toString(): String {
            return ExpectedConditions.textToBePresentInElement(
                    element, text)
                    .toString()
        }
    } // </editor-fold>

    companion object {
        /**
         * Start and end markers are the same by default, so log readers take the content between
         * two occurrences.
         */
        const val SCREENSHOT_START_MARKER_DEFAULT = "---"
        const val SCREENSHOT_END_MARKER_DEFAULT = "---"
        const val PAGE_SOURCE_START_MARKER_DEFAULT = "==="
        const val PAGE_SOURCE_END_MARKER_DEFAULT = "==="
        /**
         * Seconds, as passed to WebDriverWait.
         */
        const val WEB_DRIVER_WAIT_TIMEOUT_DEFAULT = 5
        private val LOGGER = LoggerFactory.getLogger(SeleniumHelper::class.java)
        private const val SCREENSHOT_OUTPUT_MODE_PROPERTY_NAME = "screenshotOutputMode"
        private const val SCREENSHOT_OUTPUT_MODE_FILE = "file"
        private const val SCREENSHOT_OUTPUT_MODE_BASE64 = "base64"
        private const val SCREENSHOT_OUTPUT_MODE_BASE64_GZIP = "base64-gzip"
        private const val NO_DESCRIPTION = "no description"
        private const val DOCTYPE_TEMPLATE = "<!DOCTYPE html>"
        private const val WHITESPACE_TEMPLATE = "\\s+"
        private const val LOG_DESCRIPTION_PAGE_SOURCE = "browser page source"
        private const val LOG_DESCRIPTION_DOM_TREE = "DOM tree"
        /**
         * The text must match the validator's message exactly, including the typographic quotes
         * around the doctype.
         */
        val MISSING_DOCTYPE_MESSAGE_MATCHER: Matcher<ValidatorMessage> = MessageValidatorMessageMatcher(
                "Start tag seen without seeing a doctype first. Expected “<!DOCTYPE html>”.")

        @JvmStatic
        fun randomString(length: Int): String {
            // Zero and negative lengths are rejected, so an empty string is never produced.
            if (length <= 0) {
                throw IllegalArgumentException("length mustn't be <= 0")
            }
            val retValue = RandomStringUtils.randomAlphanumeric(length)
            return retValue
        }

        fun retrievePlainText(browser: WebDriver): String {
            // This expects the text in a pre element directly under body. If there is none,
            // NoSuchElementException is thrown.
            val preElement = browser.findElement(By.xpath("/html/body/pre"))
            val retValue = preElement.text
            return retValue
        }

        /**
         * The HashSet drops repeated lists: n distinct texts give n! lists, e.g. 3 give 6.
         * ["a","a","b"] gives 6 permutations but only 3 distinct lists.
         */
        fun createMessagePermutation(texts: Collection<String>?): Set<List<String>> {
            val retValue: MutableSet<List<String>> = HashSet()
            val textsPermutationIterator = PermutationIterator(texts)
            textsPermutationIterator.forEachRemaining { perm: List<String> -> retValue.add(perm) }
            return retValue
        }

        fun createMessagePermutation(vararg texts: String): Set<List<String>> {
            // Duplicates are removed before permuting, so ("a","a","b") becomes {a,b} and yields 2
            // lists.
            return SeleniumHelper.createMessagePermutation(HashSet(listOf(*texts)))
        }

        @Throws(IOException::class)
        fun assertResponseCodeEquals(
                responseCode: Int,
                httpResponse: HttpResponse) {
            // Any difference from the expected code throws, including redirects.
            val statusLine = httpResponse.statusLine
            if (responseCode != statusLine.statusCode) {
                throw ResponseCodeUnequalsException(httpResponse)
            }
        }

        @Throws(IOException::class)
        fun assertResponseCodeEquals(
                responseCode: Int,
                uRLConnection: HttpURLConnection) {
            // Reading responseCode may perform the request and can throw IOException.
            if (responseCode != uRLConnection.responseCode) {
                throw ResponseCodeUnequalsException(uRLConnection)
            }
        }

        /**
         * Retrieves a menu item from a slide menu and fails if no elemnt was found
         * for the indices.
         *
         * The indices are 1-based. E.g. the first element
         * in the first `ul` element will have index 1.
         *
         * @param indices the list of indices
         */
        fun retrieveSlideMenuItem(
                slideMenu: WebElement,
                vararg indices: Int): WebElement {
            val xPath = buildXPathForSlideMenuIndices(*indices)
            // findElement throws NoSuchElementException when no item matches.
            val retValue = slideMenu.findElement(By.xpath(xPath))
            return retValue
        }

        /**
         * Retrieves a menu item from a slide menu and fails if no elemnt was found
         * for the indices.
         *
         * The indices are 1-based. E.g. the first element
         * in the first `ul` element will have index 1.
         *
         * @param indices the list of indices
         */
        fun retrieveSlideMenuItems(
                slideMenu: WebElement,
                vararg indices: Int): List<WebElement> {
            val xPath = buildXPathForSlideMenuIndices(*indices)
            // Unlike retrieveSlideMenuItem, no match yields an empty list.
            val retValue = slideMenu.findElements(By.xpath(xPath))
            return retValue
        }

        /**
         * Indices (2,3) give "div/div[1]/ul/li[2]/ul/li[3]/a", relative to the slide menu element.
         * No indices give "div/div[1]/a". 128 is only the initial capacity.
         */
        private fun buildXPathForSlideMenuIndices(vararg indices: Int): String {
            val xPathBuilder = StringBuilder( /* estimated */
                    128)
            xPathBuilder.append("div/div[1]/")
            for (index in indices) {
                xPathBuilder.append("ul/li[").append(index).append("]/")
            }
            xPathBuilder.append('a')
            val xPath = xPathBuilder.toString()
            LOGGER.trace("buildXPathForSlideMenuIndices xPath: {}", xPath)
            return xPath
        }

        /**
         * Checks whether a WebElement is no longer present.
         *
         * @param webElement the `WebElement` to check absence for
         * @return an [ExpectedCondition] which provides a [Boolean]
         * whether the `webElement` is not present in the DOM any longer
         */
        fun absenceOfWebElement(webElement: WebElement): ExpectedCondition<Boolean> {
            // This returns false as long as the element can still be queried. It returns true only
            // when NoSuchElementException or StaleElementReferenceException is thrown.
            return object : ExpectedCondition<Boolean> {
                override fun apply(driver: WebDriver?): Boolean? {
                    return try {
                        webElement.isDisplayed
                        false
                    } catch (ex: NoSuchElementException) {
                        true
                    } catch (ex: StaleElementReferenceException) {
                        true
                    }
                }
            }
        }
    }
}
