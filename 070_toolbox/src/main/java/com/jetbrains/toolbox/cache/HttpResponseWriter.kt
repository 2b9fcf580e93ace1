package com.jetbrains.toolbox.cache

import com.sun.net.httpserver.HttpExchange
import d.J3
import d.JX
import e.Og
import org.tinylog.WA

/**
 * Writes the result of a finished call to the HTTP exchange
 */
internal class HttpResponseWriter(
    private val handler: RequestHandler,
    private val exchange: HttpExchange,
    private val withBody: Boolean
) : (JX, J3) -> Any {
    /**
     * Processes the call result and sends the appropriate response
     *
     * @param call the finished call
     * @param response the call's response
     * @return number of bytes copied when the body is written, Unit otherwise
     */
    override fun invoke(call: JX, response: J3): Any {
        if (!response.a()) {
            WA.a(ResponseErrorMessage(this, response))
            RequestHandler.respondNotFound(handler, exchange)
            return Unit
        }

        if (withBody) {
            val body = response.k() ?: run {
                RequestHandler.sendStatus(handler, exchange, 500)
                return Unit
            }

            return body.use {
                exchange.responseHeaders.set(strings[3], body.a()?.toString() ?: strings[1])
                exchange.sendResponseHeaders(200, 0L)

                Og.a(Og.a(exchange.responseBody)).use { responseOutput ->
                    body.d().a(responseOutput)
                }
            }
        } else {
            RequestHandler.sendStatus(handler, exchange, 200)
            return Unit
        }
    }

    private companion object {
        private val strings: Array<String> by lazy {
            val decode = { key: Int, encodedBytes: String ->
                val chars = encodedBytes.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x4E).toChar()
                }
                val keyStream = intArrayOf(126, 27, 64, 4, 70, 102, 78)
                String(CharArray(chars.size) { i ->
                    (chars[i].code xor (key xor keyStream[i % keyStream.size])).toChar()
                }).intern()
            }

            val chunks = Array(5) { "" }
            var i = 0
            // Two encoded blocks of length-prefixed chunks, each decoded with its own key
            for ((data, firstLength, key) in listOf(Triple("", 8, 84), Triple("", 12, 2))) {
                val len = data.length
                var j = 0
                var k = firstLength

                while (true) {
                    chunks[i++] = decode(key, data.substring(j, j + k))
                    j += k
                    if (j >= len) break
                    k = data[j].code
                    j += 1
                }
            }

            chunks
        }
    }
}
