/*
 * Writes a loaded response onto an HTTP exchange in one of four ways. It sends not found when
 * response.a() is false, a bare 200 when no body is wanted, and 500 when there is no body source.
 * Otherwise it sends a streamed 200 body. Status-only replies go through helpers on the owning
 * handler, while the body path sets one header and streams directly. Header names and fallback
 * values come from an encoded table built once in the companion object.
 */
package com.jetbrains.toolbox.http

import com.sun.net.httpserver.HttpExchange
import e.P0

internal class ResponseWriter(private val handler: HttpRequestHandler, private val exchange: HttpExchange, private val withBody: Boolean) : (d.LG, d.LM) -> Any {
    operator override fun invoke(request: d.LG, response: d.LM): Any {
        if (!response.a()) {
            org.tinylog.Yj.a(ResponseLogMessage(this, response))
            HttpRequestHandler.sendNotFoundFor(handler, exchange)
            return Unit
        }
        if (!withBody) {
            HttpRequestHandler.sendStatusFor(handler, exchange, 200)
            return Unit
        }
        val lo = response.k()
        if (lo == null) {
            HttpRequestHandler.sendStatusFor(handler, exchange, 500)
            return Unit
        }
        return lo.use {
            // When lo.a() is null, the header falls back to table entry 3.
            exchange.responseHeaders.set(labels[1], lo.a()?.toString() ?: labels[3])
            // A length of 0 makes HttpServer use chunked encoding, so the body may be any size.
            exchange.sendResponseHeaders(200, 0L)
            // The inner use closes the wrapped response body once lo.d() has written into it,
            // before the outer use closes lo.
            P0.a(P0.a(exchange.responseBody)).use { lo.d().a(it) }
        }
    }

    companion object {
        // string table, stored as two runs of length-prefixed encoded chunks
        private val labels: Array<String?> = run {
            val table = arrayOfNulls<String>(5)
            var index = 0
            var source = ""
            var length = source.length
            var chunk = '\u000f'
            var offset = -1
            var key = 126
            var secondPart = false
            while (true) {
                offset++
                table[index++] = unscramble(key, toChars(source.substring(offset, offset + chunk.code)))
                offset += chunk.code
                if (offset < length) {
                    chunk = source[offset]
                    continue
                }
                // Once the first source is used up, the loop restarts on a second source with its
                // own starting length and key. It stops when that source ends too.
                if (secondPart) break
                secondPart = true
                source = ""
                length = source.length
                chunk = '\u0018'
                offset = -1
                key = 83
            }
            table
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6c).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                val mask = when (pos % 7) {
                    0 -> 20
                    1 -> 109
                    2 -> 94
                    3 -> 76
                    4 -> 109
                    5 -> 32
                    else -> 108
                }
                chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
