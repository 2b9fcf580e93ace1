/*
 * Serves files under one directory behind a random secret path segment. A request path must begin
 * with the handler's UUID token; the remainder is resolved under directory, rejected if any
 * segment is "..", logged, and handed to the HttpDownloader as a JY destination. Of the two
 * accepted request methods, only one streams the result back with status 200, and any other method
 * gets 502. Any throwable is logged and answered with 404 where still possible, and the exchange
 * is closed in every case.
 */
package com.jetbrains.toolbox.server

import com.jetbrains.toolbox.HttpDownloader
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import d.JY
import java.net.HttpURLConnection
import java.util.UUID
import org.tinylog.Logger

class TokenRequestHandler(
    internal val name: String,
    val directory: String,
    private val dispatcher: HttpDownloader,
    private val tokenSupplier: () -> String
) : HttpHandler {
    /**
     * A new token is made for each handler instance, so its URL differs per handler and per run.
     */
    private val token = UUID.randomUUID().toString()
    val contextPath = "/" + token

    override fun handle(he: HttpExchange) {
        try {
            handleRequest(he)
        } catch (t: Throwable) {
            // runCatching is used because headers may already have been sent, and
            // sendResponseHeaders throws in that case; the error is still logged afterwards.
            runCatching { sendNotFound(he) }
            Logger.a(t, ErrorLogMessage(he, t))
        } finally {
            he.close()
        }
    }

    /**
     * This returns null when the prefix is absent, which ends the ?: chain in a 404.
     */
    private fun String.stripPrefix(prefix: String) = if (startsWith(prefix)) substring(prefix.length) else null

    private fun handleRequest(he: HttpExchange) {
        // The path is trimmed, matches of the STRINGS[1] pattern are removed, and then the token
        // is stripped. For example, "/T/sub/f.zip/" with token T becomes "sub/f.zip". A null path
        // or a missing token gives 404.
        val relativePath = he.requestURI.path?.trim('/')?.replace(Regex(STRINGS[1]), "")?.stripPrefix(token)
            ?.trim('/') ?: return sendNotFound(he)
        // Splitting on both slash styles catches traversal such as "a/..\\b", whose segments are
        // a, .. and b.
        if (relativePath.split('/', '\\').any { it == ".." }) {
            return sendNotFound(he)
        }

        // The trailing slash is trimmed to avoid a doubled slash: "/data/" plus "x.zip" gives
        // "/data/x.zip". A request for the bare token resolves to "/data/".
        val targetFile = "${this.directory.trimEnd('/')}/${relativePath}"
        Logger.a(RequestLogMessage(this, he, targetFile))
        // JY is built lazily, so a request with an unsupported method never creates it.
        val destination = lazy { JY(targetFile) }

        val canDownloadOnly = when {
            he.requestMethod.equals(STRINGS[7], ignoreCase = true) -> {
                destination.value.a()
                true
            }
            he.requestMethod.equals(STRINGS[2], ignoreCase = true) -> {
                destination.value.b()
                false
            }
            else -> return sendStatus(he, 502)
        }
        dispatcher.execute(destination.value) { response ->
            response.use { response1 ->
                Logger.a(ActionLogMessage(this, he, response1))
                if (!canDownloadOnly) {
                    // For the non-streaming method, no headers are sent here; use still closes the
                    // response, and handle's finally closes the exchange.
                    return@use
                }
                // A length of 0 tells HttpExchange to use chunked encoding, because the body size
                // is unknown in advance.
                he.sendResponseHeaders(200, 0)
                he.responseBody.use {
                    response1.writeTo(it)
                }
            }
        }
    }

    private fun sendNotFound(e: HttpExchange) {
        sendStatus(e, HttpURLConnection.HTTP_NOT_FOUND)
    }

    private fun sendStatus(e: HttpExchange, code: Int) {
        // -1 means the response has no body.
        e.sendResponseHeaders(code, -1L)
        e.close()
    }

    companion object {
        /**
         * The 12 pieces come from two blocks, and the second call continues at the index returned
         * by the first.
         */
        private val STRINGS = Array(12) { "" }.also { out ->
            val next = unpack("", 15, 42, out, 0)
            unpack("", 28, 32, out, next)
        }

        // Splits a packed block into chunks, each preceded by a char holding its length, and decodes them into out
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String>, index: Int): Int {
            var next = index
            var position = 0
            var length = firstLength
            while (true) {
                out[next++] = decode(key, prepare(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) break
                length = packed[position].code
                position++
            }
            return next
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x58).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 47
                    1 -> 12
                    2 -> 77
                    3 -> 116
                    4 -> 37
                    5 -> 21
                    else -> 88
                }
                // The effective XOR value is key xor mask; at index 1 of the first block this is
                // 42 xor 12, which is 38.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
