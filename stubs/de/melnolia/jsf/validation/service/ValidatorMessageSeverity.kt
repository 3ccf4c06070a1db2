// Stand-in for the library de.melnolia.jsf.validation.service, which can't be had here: only
// what SeleniumHelper calls, handing the validation on to the Nu HTML validator.
package de.melnolia.jsf.validation.service

/**
 * The severity of a [ValidatorMessage], lowest first, so that levels compare by their order.
 */
enum class ValidatorMessageSeverity {
    /**
     * Below every message the validator reports, so that every message counts from this level.
     */
    DEBUG,
    WARNING,
    ERROR,
    FATAL
}
