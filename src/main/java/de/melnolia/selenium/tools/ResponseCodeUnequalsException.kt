package de.melnolia.selenium.tools

import java.io.IOException
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets

import org.apache.commons.io.IOUtils
import org.apache.http.HttpResponse

class ResponseCodeUnequalsException : RuntimeException {

    /**
     *
     * @param uRLConnection an open and completed HTTP(S) connection
     */
    @Throws(IOException::class)
    constructor(uRLConnection: HttpURLConnection) : super(
        "response code was "
                + uRLConnection.responseCode
                + " and response text '"
                + retrieveResponseTextConnection(uRLConnection)
                + '\''
    )

    /**
     *
     * @param httpResponse the HTTP response
     */
    constructor(httpResponse: HttpResponse) : super("response code was " + httpResponse.statusLine.statusCode
            + " and response text '" + retrieveResponseTextResponse(httpResponse)
            + '\'')

    companion object {
        private const val serialVersionUID = 1L
        private fun retrieveResponseTextConnection(uRLConnection: HttpURLConnection): String {
            // The error stream is null unless the server sent an error body; then the normal body
            // is read instead.
            val stream = if (uRLConnection.errorStream != null) {
                uRLConnection.errorStream
            } else {
                uRLConnection.inputStream
            }
            // The body is always decoded as UTF-8, whatever charset the response declares; read
            // failures propagate as IOException. The stream is closed after reading.
            val responseText = stream.use { IOUtils.toString(it, StandardCharsets.UTF_8) }
            return responseText
        }

        private fun retrieveResponseTextResponse(httpResponse: HttpResponse): String {
            val entity = httpResponse.entity
            // Needs a non-null entity, and reads its content to the end.
            val responseText = IOUtils.toString(entity.content, StandardCharsets.UTF_8)
            return responseText
        }
    }
}
