/*
 * Builds a one-line text for a failed request from the exchange's request URI and the error's
 * message, joined by fixed pieces from a two-entry string table that the companion fills once.
 * RequestHandler.handle creates one when dispatch throws.
 */
package com.jetbrains.toolbox.cache

import com.sun.net.httpserver.HttpExchange
import org.tinylog.WB

internal class ErrorLogger(
    private val exchange: HttpExchange,
    private val error: Throwable
) : WB<String> {

    override fun a(): String {
        // Order is entry 1, URI, entry 0, message; a null message appears as the text "null",
        // since String plus a nullable value converts it that way.
        return strings[1] + exchange.requestURI + strings[0] + error.message
    }

    companion object {
        // Decodes the encoded string table
        private val strings: Array<String> = run {
            val table = Array(2) { "" }
            var index = 0
            val data = ""
            val length = data.length
            var chunk = 2
            var pos = -1
            while (true) {
                // Leading increment skips the length character placed before each chunk after the
                // first, which starts at two chars.
                pos++
                table[index++] = decode(99, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                // The next chunk's length is the code of the character right after the current
                // chunk.
                chunk = data[pos].code
            }
            table
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks get this extra XOR with 9.
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 70
                    1 -> 43
                    2 -> 35
                    3 -> 84
                    4 -> 61
                    5 -> 65
                    else -> 9
                }
                // Key 99 is combined with a mask that cycles every seven positions.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
