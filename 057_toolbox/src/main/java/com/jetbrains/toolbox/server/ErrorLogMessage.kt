/*
 * Formats the log line written when handling a request throws: the request URI and the throwable's
 * message, joined by two fixed pieces from STRINGS. TokenRequestHandler passes an instance to
 * Logger together with the throwable, so the text is only built when get() runs. The companion
 * fills STRINGS once through unpack, which cuts length-prefixed chunks and sends each one through
 * prepare and then decode.
 */
package com.jetbrains.toolbox.server

import com.sun.net.httpserver.HttpExchange
import org.tinylog.Supplier

internal class ErrorLogMessage(
    private val exchange: HttpExchange,
    private val error: Throwable
) : Supplier<String> {

    /**
     * A null error.message is inserted by the string template as the text "null".
     */
    override fun get(): String =
        "${STRINGS[0]}${exchange.requestURI}${STRINGS[1]}${error.message}"

    private companion object {
        private val STRINGS = Array(2) { "" }.also { unpack("", 17, 14, it, 0) }

        // Splits a packed block into chunks, each preceded by a char holding its length, and decodes them into out
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String>, index: Int): Int {
            var next = index
            var position = 0
            var length = firstLength
            while (true) {
                out[next++] = decode(key, prepare(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) break
                // Each later chunk's length is the code of the char that precedes it, and that
                // char is skipped.
                length = packed[position].code
                position++
            }
            return next
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only single-char chunks are altered here, XORing their one char with 0x78.
                chars[0] = (chars[0].code xor 0x78).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 96
                    1 -> 32
                    2 -> 63
                    3 -> 12
                    4 -> 95
                    5 -> 76
                    else -> 120
                }
                // The mask cycles every 7 chars; at index 3 the effective value is 14 xor 12,
                // which is 2.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
