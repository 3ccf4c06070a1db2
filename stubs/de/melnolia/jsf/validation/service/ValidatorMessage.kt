// Stand-in for the library de.melnolia.jsf.validation.service, which can't be had here: only
// what SeleniumHelper calls, handing the validation on to the Nu HTML validator.
package de.melnolia.jsf.validation.service

/**
 * One message of the validator and where in the source it was found.
 */
data class ValidatorMessage(
        val severity: ValidatorMessageSeverity,
        val text: String,
        val lineNumber: Int,
        val columnNumber: Int)
