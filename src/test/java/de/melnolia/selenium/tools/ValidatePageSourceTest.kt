/*
 * Checks page-source validation without a browser. A valid page passes. Invalid markup throws
 * PageSourceInvalidException, whose message names each violation. A missing doctype is ignored
 * only with the default arguments, and messages below the minimum severity are dropped.
 */
package de.melnolia.selenium.tools

import com.natpryce.hamkrest.nothing
import de.melnolia.jsf.validation.service.ValidatorMessageSeverity
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ValidatePageSourceTest {
    private val seleniumHelper = SeleniumHelper()

    @Test
    fun validPagePasses() {
        seleniumHelper.validatePageSource(VALID_PAGE)
    }

    @Test
    fun invalidPageThrowsNamingEachViolation() {
        val exception = assertThrows(PageSourceInvalidException::class.java) {
            // Two separate violations, a missing alt and a disallowed element, must both appear in
            // a single exception message.
            seleniumHelper.validatePageSource(VALID_PAGE.replace("<p>text</p>", "<p><img src=\"a.png\"></p><blink>x</blink>"))
        }
        assertTrue(exception.message!!.contains("An “img” element must have an “alt” attribute"), exception.message)
        assertTrue(exception.message!!.contains("Element “blink” not allowed"), exception.message)
    }

    @Test
    fun missingDoctypeIsIgnoredByDefaultOnly() {
        val withoutDoctype = VALID_PAGE.removePrefix("<!DOCTYPE html>")
        // The default arguments ignore the missing-doctype message. Passing the matcher nothing
        // ignores no message, so the same source fails.
        seleniumHelper.validatePageSource(withoutDoctype)
        val exception = assertThrows(PageSourceInvalidException::class.java) {
            seleniumHelper.validatePageSource(withoutDoctype, ValidatorMessageSeverity.WARNING, nothing)
        }
        assertTrue(exception.message!!.contains(
                "Start tag seen without seeing a doctype first. Expected “<!DOCTYPE html>”."), exception.message)
    }

    @Test
    fun messagesUnderMinimumLevelDontCount() {
        // A section without a heading yields only a warning, so a minimum of ERROR passes and a
        // minimum of WARNING fails.
        val withWarning = VALID_PAGE.replace("<p>text</p>", "<section><p>text</p></section>")
        seleniumHelper.validatePageSource(withWarning, ValidatorMessageSeverity.ERROR)
        val exception = assertThrows(PageSourceInvalidException::class.java) {
            seleniumHelper.validatePageSource(withWarning, ValidatorMessageSeverity.WARNING)
        }
        // Column 79 is the last character of the <section> start tag: 15 + 16 + 6 + 7 + 5 + 8 + 7
        // + 6 + 9 = 79, counting from the doctype through "<section>".
        assertTrue(exception.message!!.contains("WARNING at line 1, column 79: Section lacks heading."), exception.message)
    }

    companion object {
        const val VALID_PAGE = "<!DOCTYPE html><html lang=\"en\"><head><title>valid</title></head><body><p>text</p></body></html>"
    }
}
