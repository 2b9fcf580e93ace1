/*
 * Serves HTTP requests under a context path built from a random UUID and maps each request path to
 * a URL under basePath. It hands the work to the HttpDownloader. handle wraps dispatch so that any
 * failure gets a 404 attempt, hands the error and an ErrorLogger to WA.a, and closes the exchange.
 * dispatch strips the token from the path and picks primary or secondary preparation by HTTP
 * method, answering other methods with 502. It then passes the control service and an
 * HttpResponseWriter to dispatcher.executeWith.
 */
package com.jetbrains.toolbox.cache

import com.jetbrains.toolbox.HttpDownloader
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.tinylog.WA
import java.util.UUID

class RequestHandler(
    internal val host: String,
    val basePath: String,
    internal val dispatcher: HttpDownloader,
    internal val tokenProvider: () -> String
) : HttpHandler {

    val contextPath: String
    /**
     * Each instance draws its own token; dispatch requires request paths to carry it as a prefix.
     */
    private val token: String = UUID.randomUUID().toString()

    init {
        // For example, a token "1234" gives the context path "/1234".
        contextPath = '/' + token
    }

    override fun handle(he: HttpExchange) {
        try {
            dispatch(he)
        } catch (e: Throwable) {
            // Sending the 404 can itself throw, for instance once headers were already sent, so
            // that failure is swallowed and the original error is still reported.
            runCatching {
                respondNotFound(he)
            }
            WA.a(e, ErrorLogger(he, e))
            return
        } finally {
            // Runs on success, on failure and on early returns, so every path closes the exchange,
            // even after sendStatus has closed it.
            he.close()
        }
    }

    internal fun respondNotFound(exchange: HttpExchange) {
        sendStatus(exchange, 404)
    }

    internal fun sendStatus(exchange: HttpExchange, code: Int) {
        // A length of -1 tells HttpServer that no response body follows.
        exchange.sendResponseHeaders(code, -1)
        exchange.close()
    }

    /**
     * For example, "abcdef".stripPrefix("abc") gives "def", while "xyz".stripPrefix("abc") gives
     * null, which dispatch turns into a 404.
     */
    private fun String.stripPrefix(prefix: String): String? {
        if (!this.startsWith(prefix)) {
            return null
        }
        return this.substring(prefix.length)
    }

    private fun dispatch(he: HttpExchange) {
        // Removes every match of table entry 5, then requires what is left to start with the
        // token; a URI with no path or without the token gets a 404 and nothing more.
        val path = he.requestURI.path
            ?.trim(*charArrayOf())
            ?.let { Regex(strings[5]).replace(it, "") }
            ?.stripPrefix(token)
            ?.trim(*charArrayOf())
            ?: return respondNotFound(he)
        // The remainder after the token is appended to basePath after a slash.
        val url = basePath.trimEnd(*charArrayOf()) + '/' + path

        WA.a(RequestLogger(this, he, url))

        // lazy delays creating the control service until a supported method is seen, so a 502
        // reply creates none.
        val loader = lazy { dispatcher.newControlService(url) }

        // Records which of the two methods arrived; the HttpResponseWriter receives it.
        val primary = when {
            he.requestMethod.equals(strings[4], ignoreCase = true) -> {
                loader.value.preparePrimary()
                true
            }
            he.requestMethod.equals(strings[11], ignoreCase = true) -> {
                loader.value.prepareSecondary()
                false
            }
            else -> {
                sendStatus(he, 502)
                return
            }
        }

        // The control service executed here is the same one prepared above.
        dispatcher.executeWith(loader.value, HttpResponseWriter(this, he, primary))
    }

    companion object {
        // The string table is stored in two encoded parts, each with its own key
        private val strings: Array<String> = run {
            val table = Array(12) { "" }
            var index = 0
            var data = ""
            var length = data.length
            var chunk = 24
            var pos = -1
            var key = 42
            var secondPart = false
            while (true) {
                pos++
                table[index++] = decode(key, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // Once the first part is used up, position, length and key reset for the second
                // part; secondPart ends the loop when that part is used up too.
                data = ""
                length = data.length
                chunk = 12
                pos = -1
                key = 127
                secondPart = true
            }
            table
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR with 0x26.
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 114
                    1 -> 102
                    2 -> 78
                    3 -> 47
                    4 -> 45
                    5 -> 67
                    else -> 38
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
