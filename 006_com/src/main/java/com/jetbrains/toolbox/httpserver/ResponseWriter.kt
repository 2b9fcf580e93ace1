package com.jetbrains.toolbox.httpserver

import com.sun.net.httpserver.HttpExchange

import d.J1
import d.JV
import d.J3

import e.Oe

import org.tinylog.Logger

/**
 * Answers the client for a [J1]: a successful one has its body copied when [sendBody] is set,
 * otherwise only status 200 is sent; an unsuccessful one is logged and the exchange finished.
 */
private class ResponseWriter(
    private val responder: HttpResponder,
    private val exchange: HttpExchange,
    private val sendBody: Boolean
) : (JV, J1) -> Any {

    private companion object {
        private val messages: Array<String> = decodeMessages()

        /** Decodes the obfuscated string table in two passes of length-prefixed chunks. */
        private fun decodeMessages(): Array<String> {
            val strings = Array(5) { "" }
            val count = decodeChunks("", 12, 9, strings, 0)
            decodeChunks("", 24, 64, strings, count)
            return strings
        }

        /**
         * Decodes [data] into [out] from index [start]; the first chunk has [firstLength] chars,
         * each later one is preceded by a char holding its length. Returns the next free index.
         */
        private fun decodeChunks(data: String, firstLength: Int, key: Int, out: Array<String>, start: Int): Int {
            var count = start
            var offset = 0
            var length = firstLength
            while (true) {
                out[count++] = unscramble(key, mask(data.substring(offset, offset + length)))
                offset += length
                if (offset >= data.length) {
                    return count
                }
                length = data[offset].code
                offset++
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        /** XORs every char with [key] and a position-dependent value, then interns the result. */
        private fun unscramble(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 6
                    1 -> 5
                    2 -> 102
                    3 -> 103
                    4 -> 81
                    5 -> 86
                    else -> 67
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(call: JV, response: J1): Any {
        return if (response.a()) {
            if (sendBody) {
                val body: J3 = response.k() ?: return responder.sendStatus(exchange, 500)
                body.use { content ->
                    exchange.responseHeaders.set(
                        messages[0],
                        content.a()?.toString() ?: messages[3]
                    )
                    exchange.sendResponseHeaders(200, 0L)
                    val output = exchange.responseBody
                    Oe.a(Oe.a(output)).use { sink ->
                        content.d().a(sink)
                    }
                }
            } else {
                responder.sendStatus(exchange, 200)
            }
        } else {
            Logger.a(RequestLineLabel(this, response))
            responder.finish(exchange)
        }
    }
}
