/*
 * Builds a log message describing a parsed request line, with fixed text pieces from its table in
 * between. It combines the name of the handler held by the enclosing ResponseBodyLambda, that
 * exchange's request URI, and the request's method and target separated by a space. The text is
 * assembled only when tinylog calls get.
 */
package com.jetbrains.toolbox.server

import http.RequestDetails
import org.tinylog.Supplier

internal class RequestLineMessage(
    val outer: ResponseBodyLambda,

    val info: RequestDetails
) : Supplier<Any> {
    override fun get(): Any {
        return buildString {
            append(strings[2])
            append(outer.handler.name)
            append(strings[0])
            append(outer.exchange.requestURI)
            append(strings[1])
            append(info.method())
            append(" ")
            append(info.target())
        }
    }

    companion object {
        private val strings: Array<String> = Array(3) { "" }.also {
            // All three slots come from one segment whose first chunk is two characters long. The
            // returned next index is not needed because no second segment follows.
            decodeSegment(it, 0, "", 2, 92)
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
            // Only a chunk shorter than two characters gets this extra XOR, applied to its single
            // character before decode runs.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0xe).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 65
                    1 -> 125
                    2 -> 109
                    3 -> 30
                    4 -> 38
                    5 -> 79
                    else -> 14
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
