package de.melnolia.selenium.tools

/**
 * Signals timedout [org.openqa.selenium.support.ui.WebDriverWait]s.
 * This exception is thrown by [SeleniumHelper.webDriverWait].
 */
class WebDriverWaitException : Exception {

    /**
     * Creates an instance.
     *
     * @param message the message (when a formatString is used to create this
     *     message the arguments should be passed as intended to be inserted here
     *     (that means, this exception constructor does no additional formatting
     *     beyond [String.format])
     */
    constructor(message: String) : super(message)

    /**
     * Creates an instance.
     *
     * @param message the message
     * @param cause the cause
     */
    constructor(message: String, cause: Throwable) : super(message, cause)

    /**
     * Creates an instance.
     *
     * @param cause the cause
     */
    constructor(cause: Throwable) : super(cause)

    companion object {
        // Exception is Serializable. This companion value becomes a private static long on the
        // class, so the serialized form stays at version 1 until it is changed.
        private val serialVersionUID: Long = 1L
    }
}
