/*
 * Supplies hamkrest and JUnit assertions for Selenium tests, plus string comparisons that treat
 * runs of spaces as one. assertThat is the only member that runs wait exception actions: when its
 * matcher fails, it passes each action the helper, driver and description, then rethrows.
 * assertEqualsHtml and the IsEqualHtml matcher returned by equalToHtml share the same
 * space-collapsing rule.
 */
package de.melnolia.selenium.tools

import com.natpryce.hamkrest.MatchResult
import com.natpryce.hamkrest.Matcher
import org.junit.jupiter.api.Assertions
import org.openqa.selenium.WebDriver

/**
 * Provides replacements for some hamkrest and JUnit 5 assertions which just
 * perform the passed wait exception actions in case of failure to
 * allow better analysis of the state at the time when the assertion fails.
 */
object SeleniumAssertionHelper {
    @JvmStatic
    @Throws(WebDriverWaitException::class)
    fun <T> assertThat(actual: T,
                       condition: Matcher<T>,
                       seleniumHelper: SeleniumHelper,
                       webDriver: WebDriver,
                       description: String,
                       vararg waitExceptionActions: WaitExceptionAction) {
        // Requiring at least one action means a failing assertion always triggers some action
        // before the error surfaces.
        if (waitExceptionActions.isEmpty()) {
            throw IllegalArgumentException("waitExceptionActions mustn't be empty")
        }
        try {
            com.natpryce.hamkrest.assertion.assertThat(actual, condition) { "" }
        } catch (err: AssertionError) {
            // Actions run in the given order; if one throws, the rest are skipped and its
            // exception replaces the assertion error.
            for (waitExceptionAction in waitExceptionActions) {
                waitExceptionAction.perform(
                        seleniumHelper,
                        webDriver,
                        description
                )
            }
            // The original AssertionError is rethrown unchanged, so the test still fails with the
            // matcher's message.
            throw err
        }
    }

    @JvmStatic
    fun assertEqualsHtml(expected: String, actual: String) {
        // Only the space character collapses: "a   b" becomes "a b", while tabs and newlines must
        // match exactly.
        Assertions.assertEquals(
                expected.replace("[ ]+".toRegex(), " "),
                actual.replace("[ ]+".toRegex(), " ")
        )
    }

    @JvmStatic
    fun equalToHtml(expected: String?): Matcher<String?> {
        return IsEqualHtml(expected)
    }

    /**
     * Matches two strings equal after collapsing spaces, or two nulls.
     */
    private class IsEqualHtml internal constructor(private val expectedValue: String?) : Matcher<String?> {
        override val description: String
            get() = "expectedValue: $expectedValue"

        override fun invoke(actualValue: String?): MatchResult {
            if (expectedValue == null && actualValue == null) {
                return MatchResult.Match
            }
            return if (actualValue is String?) {
                areEqual(
                        actualValue,
                        expectedValue
                )
            } else MatchResult.Mismatch("actual value is not a string, but "
                    + actualValue!!.javaClass.name)
        }

        companion object {
            private fun areEqual(actual: String?, expected: String?): MatchResult {
                // When only one side is null, for example expected "a" and actual null, the result
                // is a mismatch with an empty description.
                return if (expected != null && actual != null) {
                    // Runs of spaces collapse in both, as in assertEqualsHtml.
                    if (actual.replace("[ ]+".toRegex(), " ") == expected.replace("[ ]+".toRegex(), " ")) {
                        MatchResult.Match
                    } else {
                        MatchResult.Mismatch("")
                    }
                } else if (expected == null && actual == null) {
                    MatchResult.Match
                } else {
                    MatchResult.Mismatch("")
                }
            }
        }
    }
}
