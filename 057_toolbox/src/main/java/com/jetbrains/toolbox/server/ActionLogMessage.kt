/*
 * Builds the log line for a handled request's outcome: the handler's name, the request URI and two
 * values read from the response object. Because it is a tinylog Supplier, the Logger can call
 * get() later rather than at the call site, so the concatenation is deferred. The fixed text
 * between those values comes from STRINGS, which the companion fills once by running unpack,
 * prepare and decode in that order.
 */
package com.jetbrains.toolbox.server

import com.sun.net.httpserver.HttpExchange
import d.J3
import org.tinylog.Supplier

internal class ActionLogMessage(
    private val owner: TokenRequestHandler,
    private val exchange: HttpExchange,
    private val response: J3
) : Supplier<Any> {
    /**
     * STRINGS pieces are used in the order 2, 1, 0, so their array order differs from their order
     * in the message.
     */
    override fun get(): Any =
        "${STRINGS[2]}${owner.name}${STRINGS[1]}${exchange.requestURI}${STRINGS[0]}${response.h()} ${response.g()}"

    private companion object {
        private val STRINGS = Array(3) { "" }.also { unpack("", 12, 108, it, 0) }

        // Splits a packed block into chunks, each preceded by a char holding its length, and decodes them into out
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String>, index: Int): Int {
            var next = index
            var position = 0
            var length = firstLength
            while (true) {
                out[next++] = decode(key, prepare(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) break
                // After the first chunk, each chunk's length is read from the code of the char
                // just before it, and position then skips past that length char.
                length = packed[position].code
                position++
            }
            return next
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only single-char chunks are changed here, with their lone char XORed with 0x60;
                // longer chunks pass through unchanged.
                chars[0] = (chars[0].code xor 0x60).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 32
                    1 -> 63
                    2 -> 37
                    3 -> 114
                    4 -> 35
                    5 -> 93
                    else -> 96
                }
                // The mask repeats every 7 positions, so the same char becomes a different value
                // at different offsets; for example, index 8 uses mask 63, and 108 xor 63 is 83.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
