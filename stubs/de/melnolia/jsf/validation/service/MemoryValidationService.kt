// Stand-in for the library de.melnolia.jsf.validation.service, which can't be had here: only
// what SeleniumHelper calls, handing the validation on to the Nu HTML validator.
package de.melnolia.jsf.validation.service

import com.natpryce.hamkrest.Matcher
import java.io.InputStream
import nu.validator.validation.SimpleDocumentValidator
import org.xml.sax.ErrorHandler
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException

/**
 * Validates documents in memory with the Nu HTML validator against the HTML schema bundled in
 * its jar, without any network access.
 *
 * @param noStream parse the whole document buffered instead of streaming (the validator's
 *     `--no-stream`), which reports some parse errors as errors instead of fatal errors
 */
class MemoryValidationService(private val noStream: Boolean) : ValidationService {

    override fun validateMessages(
            inputStream: InputStream,
            minimumLevel: ValidatorMessageSeverity,
            ignore: Matcher<ValidatorMessage>): List<ValidatorMessage> {
        val messages = mutableListOf<ValidatorMessage>()
        val errorHandler = object : ErrorHandler {
            override fun warning(exception: SAXParseException) = add(ValidatorMessageSeverity.WARNING, exception)
            override fun error(exception: SAXParseException) = add(ValidatorMessageSeverity.ERROR, exception)
            override fun fatalError(exception: SAXParseException) = add(ValidatorMessageSeverity.FATAL, exception)

            private fun add(severity: ValidatorMessageSeverity, exception: SAXParseException) {
                messages.add(ValidatorMessage(severity, exception.message.orEmpty(),
                        exception.lineNumber, exception.columnNumber))
            }
        }
        val validator = SimpleDocumentValidator(false)
        validator.setUpMainSchema(HTML_SCHEMA_URL, errorHandler)
        validator.setUpValidatorAndParsers(errorHandler, noStream, false)
        val inputSource = InputSource(inputStream)
        inputSource.encoding = "UTF-8"
        validator.checkHtmlInputSource(inputSource)
        return messages.filter { message ->
            message.severity >= minimumLevel && !ignore.asPredicate()(message)
        }
    }

    companion object {
        /**
         * Resolved by the validator to the schema in its jar.
         */
        private const val HTML_SCHEMA_URL = "http://s.validator.nu/html5-all.rnc"
    }
}
