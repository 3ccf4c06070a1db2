// Stand-in for the library de.melnolia.jsf.validation.service, which can't be had here: only
// what SeleniumHelper calls, handing the validation on to the Nu HTML validator.
package de.melnolia.jsf.validation.service

import com.natpryce.hamkrest.Matcher
import java.io.IOException
import java.io.InputStream
import org.xml.sax.SAXException

/**
 * Validates HTML documents.
 */
interface ValidationService {

    /**
     * Validates the HTML document read from `inputStream` (UTF-8).
     *
     * @return the messages at or above `minimumLevel` which `ignore` doesn't match
     */
    @Throws(SAXException::class, IOException::class)
    fun validateMessages(
            inputStream: InputStream,
            minimumLevel: ValidatorMessageSeverity,
            ignore: Matcher<ValidatorMessage>): List<ValidatorMessage>

    companion object {
        /**
         * Turns each message into one line naming its severity, position and text.
         */
        fun transformValidatorResponse(messages: List<ValidatorMessage>): List<String> {
            return messages.map { message ->
                "${message.severity} at line ${message.lineNumber}, column ${message.columnNumber}: ${message.text}"
            }
        }
    }
}
