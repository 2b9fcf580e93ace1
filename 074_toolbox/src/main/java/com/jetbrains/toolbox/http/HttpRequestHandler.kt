/*
 * Serves HTTP exchanges whose path starts with a random per-instance token, and hands each one to
 * sessionManager to be forwarded under basePath. handle wraps route so that every exchange is
 * closed and any failure is logged after a best-effort 404. route strips the token, builds the
 * target path, sets up the request in one of two ways depending on the method, and passes the
 * lazily built forwarder and an error callback to sessionManager.execute. Paths without the token
 * get 404, and other methods get 502.
 */
package com.jetbrains.toolbox.http

import com.jetbrains.toolbox.ProxyFetcher
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.UUID
import org.tinylog.Yj

class HttpRequestHandler(
    private val prefix: String,
    val basePath: String,
    private val sessionManager: ProxyFetcher,
    private val tokenSupplier: () -> String,
) : HttpHandler {
    /**
     * A new value is made for each handler instance; route accepts only paths that start with it.
     */
    private val token: String = UUID.randomUUID().toString()
    val rootPath = "/$token"

    override fun handle(he: HttpExchange) {
        try {
            route(he)
        } catch (e: Throwable) {
            // The 404 can itself fail if headers were already sent, so its failure is swallowed
            // and the original error is still logged.
            runCatching {
                sendNotFound(he)
            }
            Yj.a(e, RequestFailureMessage(he, e))
        } finally {
            he.close()
        }
    }

    /**
     * Unlike the standard removePrefix, this returns null when the prefix is absent, which is how
     * route tells unmatched paths apart.
     */
    private fun String.removePrefix(prefix: String): String? =
        if (startsWith(prefix)) substring(prefix.length) else null

    private fun route(he: HttpExchange) {
        val path = he
            .requestURI.path
            ?.trim(*charArrayOf())
            ?.replace(Regex(lookupStrings[9]), "")
        var handled = false
        // With token T and basePath "base", a cleaned path of T + "api" leaves "api" and gives the
        // target "base/api"; a path without T skips this block.
        path?.removePrefix(token)?.let { token ->
            val cleanedToken = token.trim(*charArrayOf())
            val targetPath: String = "${basePath.trimEnd(*charArrayOf())}/${cleanedToken}"
            Yj.a(RequestLogMessage(this, he, targetPath))

            // The forwarder is built only on first use inside a matching branch, so an unsupported
            // method returns 502 without creating one.
            val request by lazy(ForwardingCoroutine(this, targetPath))
            val isPost = when {
                he.requestMethod.equals(lookupStrings[1], ignoreCase = true) -> {
                    request.a()
                    true
                }

                he.requestMethod.equals(lookupStrings[4], ignoreCase = true) -> {
                    request.b()
                    false
                }

                else -> {
                    sendStatus(he, 502)
                    return
                }
            }

            // handled becomes true only if execute returns normally; if it throws, the exception
            // propagates to handle, which answers 404.
            sessionManager.execute(
                request,
                RequestErrorCoroutine(this, he, isPost)
            )
            handled = true
        }
        if (handled) {
            return
        }
        sendNotFound(he)
    }

    private fun sendNotFound(he: HttpExchange) {
        sendStatus(he, 404)
    }

    /**
     * A length of -1 sends the headers with no response body.
     */
    private fun sendStatus(he: HttpExchange, status: Int) {
        he.sendResponseHeaders(status, -1)
        he.close()
    }

    companion object {
        private val lookupStrings: Array<String> = decodeLookupStrings()

        // Builds the string table of this class from its encoded form.
        private fun decodeLookupStrings(): Array<String> {
            // Fills the table in two passes over encoded data, each pass with its own key. Each
            // chunk's length comes from the character just before it, and a pass ends once the
            // index reaches the data length.
            val strings = arrayOfNulls<String>(12)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = '0'.code
            var index = -1
            var key = 80
            var secondPart = false
            while (true) {
                index++
                val chunk = encoded.substring(index, index + chunkLength)
                strings[count++] = decodeString(key, toMaskedChars(chunk))
                index += chunkLength
                if (index < length) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (secondPart) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = '5'.code
                index = -1
                key = 64
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        /**
         * Only a one-character chunk gets this extra XOR with 0x31; longer chunks pass through
         * unchanged.
         */
        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x31).toChar()
            }
            return chars
        }

        /**
         * XORs each character with key xor a salt that cycles every seven positions, so index 8
         * uses the salt for position 1 (93); the results are interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 2
                    1 -> 93
                    2 -> 112
                    3 -> 2
                    4 -> 94
                    5 -> 42
                    else -> 49
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
