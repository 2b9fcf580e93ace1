/*
 * Callback that writes an upstream response back to an HttpExchange. A response whose a() check
 * fails is logged and answered as not found. When writeBody is false, only a 200 status is sent,
 * and a missing body yields 500. Otherwise one header is set from the body's a() value, headers go
 * out with length 0, and the body is copied into a sink wrapped around the exchange's output
 * stream, with both closed by use.
 */
package com.jetbrains.toolbox.cache

import com.sun.net.httpserver.HttpExchange
import d.J1
import d.JV
import e.Oe
import org.tinylog.Logger

internal class ProxyResponseWriter(
    private val owner: ResourceHandler,
    private val exchange: HttpExchange,
    private val writeBody: Boolean,
) : kotlin.jvm.functions.Function2<JV, J1, Any?> {
    override fun invoke(client: JV, response: J1): Any {
        if (!response.a()) {
            Logger.a(ExchangeDetailLabel(this, response))
            ResourceHandler.sendNotFound(owner, exchange)
            return Unit
        }
        // Status-only path: nothing is read from the response body here.
        if (!writeBody) {
            ResourceHandler.sendResponse(owner, exchange, 200)
            return Unit
        }
        // A null body is answered with 500 rather than an empty 200.
        val body = response.k() ?: run {
            ResourceHandler.sendResponse(owner, exchange, 500)
            return Unit
        }
        return body.use {
            // Response headers must be set before they are sent
            exchange.responseHeaders
                .set(strings[3], body.a()?.toString() ?: strings[0])
            // A response length of 0 tells HttpServer the length is unknown, so the body is sent
            // with chunked encoding.
            exchange.sendResponseHeaders(200, 0L)
            val stream = exchange.getResponseBody()
            Oe.a(Oe.a(stream)).use { sink ->
                body.d().a(sink)
            }
        }
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        // Decodes the string table, which is stored in two encoded blocks with different keys
        private fun buildStrings(): Array<String> {
            val result = arrayOfNulls<String>(5)
            var index = 0
            var data = ""
            var length = data.length
            var chunk = 24
            var pos = -1
            var key = 14
            var lastBlock = false
            while (true) {
                pos++
                result[index++] = decodeString(key, toDecodeChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    // After a segment, the char at pos holds the length of the next one, and the
                    // pos++ at the top of the loop skips that length char.
                    chunk = data[pos].code
                    continue
                }
                // Ending the second block stops the loop; ending the first swaps in the second
                // block's data, chunk length and key, and sets the flag.
                if (lastBlock) break
                data = ""
                length = data.length
                chunk = 12
                pos = -1
                key = 64
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toDecodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 92
                    1 -> 19
                    2 -> 44
                    3 -> 33
                    4 -> 124
                    5 -> 103
                    else -> 84
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
