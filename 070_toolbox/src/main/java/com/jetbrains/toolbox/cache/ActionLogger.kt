/*
 * Builds a one-line text for a finished request from the handler's host, the exchange's request
 * URI, and the request's status code and message. The fixed pieces between them come from a
 * three-entry string table, which the companion fills once when the class is first used.
 */
package com.jetbrains.toolbox.cache

import http.RequestInfo
import org.tinylog.WB

internal class ActionLogger(
    private val writer: HttpResponseWriter,
    private val request: RequestInfo
) : WB<Any> {

    /**
     * Pieces join in the order table entry 2, host, entry 0, URI, entry 1, code, a space, message.
     * The code and message come from the RequestInfo passed in, not from the writer.
     */
    override fun a(): Any {
        return strings[2] + writer.handler.host + strings[0] + writer.exchange.requestURI + strings[1] +
            request.code() + ' ' + request.message()
    }

    companion object {
        // Decodes the encoded string table
        private val strings: Array<String> = run {
            val table = Array(3) { "" }
            var index = 0
            val data = ""
            val length = data.length
            var chunk = 2
            var pos = -1
            while (true) {
                // Steps over the length character in front of every chunk after the first; the
                // first chunk's length is the starting value of chunk.
                pos++
                table[index++] = decode(77, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                // The code of the character just past a chunk gives the length of the next chunk.
                chunk = data[pos].code
            }
            table
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR, applied before the positional mask
                // in decode.
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 84
                    1 -> 9
                    2 -> 91
                    3 -> 62
                    4 -> 84
                    5 -> 122
                    else -> 34
                }
                // Each char is XORed with the key combined with a mask picked by position modulo
                // 7, so the mask pattern repeats every seven characters.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
