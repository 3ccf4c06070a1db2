package de.melnolia.selenium.tools

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Base64
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * A screenshot directory which doesn't exist yet.
 */
fun newScreenshotDir(): File = File(Files.createTempDirectory("selenium-tools-test").toFile(), "screenshots")

/**
 * A `data:` URL of `html`.
 */
fun dataUrl(html: String): String =
        "data:text/html;charset=utf-8;base64," + Base64.getEncoder().encodeToString(html.toByteArray())

/**
 * Serves each path's status code and body as HTML on 127.0.0.1; stop it after use.
 */
fun serve(vararg pages: Pair<String, Pair<Int, String>>): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    for ((path, page) in pages) {
        server.createContext(path) { exchange ->
            val body = page.second.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(page.first, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }
    server.start()
    return server
}

/**
 * Records the messages logged through SLF4J (bound to java.util.logging in the tests) under
 * `loggerName`.
 */
class LogRecorder(loggerName: String) : Handler() {
    val messages = mutableListOf<String>()
    private val logger = Logger.getLogger(loggerName)

    init {
        logger.addHandler(this)
    }

    override fun publish(record: LogRecord) {
        messages.add(record.message)
    }

    override fun flush() {}

    override fun close() {
        logger.removeHandler(this)
    }
}
