/*
 * Supplies the log line for an incoming request: the handler name, the request URI and the
 * resolved target file path, with fixed pieces from STRINGS between them.
 * TokenRequestHandler.handleRequest logs it after the path checks pass and before the request
 * method is examined. The companion fills STRINGS once by unpacking length-prefixed chunks and
 * then running prepare and decode on each.
 */
package com.jetbrains.toolbox.server

import com.sun.net.httpserver.HttpExchange
import org.tinylog.Supplier

internal class RequestLogMessage(private val owner: TokenRequestHandler, private val exchange: HttpExchange, private val path: String) : Supplier<Any> {
    /**
     * The pieces are used in the order 1, 2, 0.
     */
    override fun get(): Any =
        "${STRINGS[1]}${owner.name}${STRINGS[2]}${exchange.requestURI}${STRINGS[0]}${path}"

    private companion object {
        /**
         * All three pieces come from one unpack call whose first chunk is 4 chars long and whose
         * key is 52.
         */
        private val STRINGS = Array(3) { "" }.also { unpack("", 4, 52, it, 0) }

        // Splits a packed block into chunks, each preceded by a char holding its length, and decodes them into out
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String>, index: Int): Int {
            var next = index
            var position = 0
            var length = firstLength
            while (true) {
                out[next++] = decode(key, prepare(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) break
                // The code of the char before each later chunk gives that chunk's length.
                length = packed[position].code
                position++
            }
            return next
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a chunk of exactly one char is XORed with 0x58 before decode.
                chars[0] = (chars[0].code xor 0x58).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 77
                    1 -> 98
                    2 -> 69
                    3 -> 8
                    4 -> 27
                    5 -> 118
                    else -> 88
                }
                // The key and mask combine per position; at index 2, 52 xor 69 gives 113.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
