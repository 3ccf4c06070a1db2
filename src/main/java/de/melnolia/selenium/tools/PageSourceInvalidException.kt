/*
 * Exception whose message lists the given page source validity violations.
 */
package de.melnolia.selenium.tools

class PageSourceInvalidException(violations: List<String>?) : Exception(
        "The page source has the following validity violations: " + violations) {
    companion object {
        private const val serialVersionUID = 1L
    }

}
