package de.melnolia.selenium.tools

/**
 * Signals that a message element was found, but it's text didn't match the
 * expected text.
 */
class MessageTextNotContainedException : RuntimeException {

    /**
     * Creates an instance.
     *
     * @param messageText the given messageText
     * @param messagesTextContent the textContent of all messages elements
     */
    constructor(messageText: String?, messagesTextContent: String?) : super("The message text '$messageText' is not contained in the messages element (has textContent '$messagesTextContent')")

    /**
     * Creates an instance.
     *
     * @param messageTexts the given messageTexts
     * @param messagesTextContent the textContent of all messages elements
     */
    constructor(messageTexts: Set<String>?, messagesTextContent: String?) : super("None of the specified texts '$messageTexts' were contained in the messages elements (has textContent '$messagesTextContent')")

    companion object {
        // The exception is Serializable through Throwable. This companion value becomes a private
        // static long on the exception class, so serialized instances keep version 1 while it
        // stays unchanged.
        private val serialVersionUID: Long = 1L
    }
}
