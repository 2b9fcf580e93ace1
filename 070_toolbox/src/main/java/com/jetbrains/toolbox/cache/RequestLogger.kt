/*
 * Builds a one-line text for an incoming request from the handler's host, the exchange's request
 * URI and the URL that dispatch derived. The fixed pieces come from a three-entry string table
 * that the companion fills once. RequestHandler.dispatch creates it after the token check passes
 * and before the method check.
 */
package com.jetbrains.toolbox.cache

import com.sun.net.httpserver.HttpExchange
import org.tinylog.WB

internal class RequestLogger(
    private val handler: RequestHandler,
    private val exchange: HttpExchange,
    private val path: String
) : WB<Any> {

    override fun a(): Any {
        // Order is entry 0, host, entry 2, URI, entry 1, derived URL.
        return strings[0] + handler.host + strings[2] + exchange.requestURI + strings[1] + path
    }

    companion object {
        // Decodes the encoded string table
        private val strings: Array<String> = run {
            val table = Array(3) { "" }
            var index = 0
            val data = ""
            val length = data.length
            var chunk = 12
            var pos = -1
            while (true) {
                // Each pass fills the next slot with key 53; the leading increment skips the
                // length character before every chunk after the first, whose length starts at 12.
                pos++
                table[index++] = decode(53, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                // The code of the character after a chunk gives the next chunk's length.
                chunk = data[pos].code
            }
            table
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks get this extra XOR with 0x48.
                chars[0] = (chars[0].code xor 0x48).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 46
                    1 -> 76
                    2 -> 15
                    3 -> 25
                    4 -> 73
                    5 -> 14
                    else -> 72
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
