/*
 * Checks that the HTML comparison folds runs of spaces into one space but keeps a tab distinct
 * from a space. It tests both the assertion, which throws AssertionFailedError, and the hamkrest
 * matcher, which returns Match or Mismatch.
 */
package de.melnolia.selenium.tools

import com.natpryce.hamkrest.MatchResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.opentest4j.AssertionFailedError

class SeleniumAssertionHelperTest {

    @Test
    fun htmlEqualityIgnoresOnlyRunsOfSpaces() {
        SeleniumAssertionHelper.assertEqualsHtml("<p>a   b</p>", "<p>a b</p>")
        assertThrows(AssertionFailedError::class.java) {
            SeleniumAssertionHelper.assertEqualsHtml("<p>a\tb</p>", "<p>a b</p>")
        }
        assertEquals(MatchResult.Match, SeleniumAssertionHelper.equalToHtml("<p>a b</p>")("<p>a    b</p>"))
        assertTrue(SeleniumAssertionHelper.equalToHtml("<p>a b</p>")("<p>a c</p>") is MatchResult.Mismatch)
    }
}
