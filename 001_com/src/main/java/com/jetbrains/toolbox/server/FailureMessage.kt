/*
 * Builds a log message for a failed request, placing the request URI and the error's message
 * between two fixed text pieces. The text is only assembled when tinylog asks the Supplier for it.
 */
package com.jetbrains.toolbox.server

import com.sun.net.httpserver.HttpExchange
import org.tinylog.Supplier

internal class FailureMessage(val exchange: HttpExchange, val error: Throwable) : Supplier<String> {
    override fun get(): String {
        return buildString {
            append(strings[1])
            append(exchange.requestURI)
            append(strings[0])
            // A Throwable without a message yields null here, which StringBuilder appends as the
            // text "null".
            append(error.message)
        }
    }

    companion object {
        private val strings: Array<String> = Array(2) { "" }.also {
            decodeSegment(it, 0, "", 2, 37)
        }

        // Decodes the length-prefixed, XOR-encoded string constants.
        private fun decodeSegment(target: Array<String>, start: Int, encoded: String, firstLength: Int, key: Int): Int {
            var next = start
            var chunkLength = firstLength
            var index = -1
            while (true) {
                index++
                target[next++] = decode(key, toChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= encoded.length) return next
                chunkLength = encoded[index].code
            }
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only a one-character chunk gets this extra XOR with 0x79, applied before the
            // per-position decoding, so its single character is transformed twice.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x79).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, so character 9 uses the same mask as
                // character 2 (9 % 7 = 2). Each character is XORed with key xor mask.
                val mask = when (i % 7) {
                    0 -> 7
                    1 -> 40
                    2 -> 40
                    3 -> 102
                    4 -> 121
                    5 -> 2
                    else -> 121
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
