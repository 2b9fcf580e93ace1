/*
 * Builds a log message for one request seen by a LocalHttpHandler, placing the handler's name, the
 * request URI and a path between fixed text pieces from its string table. As a tinylog Supplier,
 * it assembles the text only when get is called, not when the message object is created.
 */
package com.jetbrains.toolbox.server

import com.sun.net.httpserver.HttpExchange
import org.tinylog.Supplier

internal class ExchangeMessage(val outer: LocalHttpHandler, val exchange: HttpExchange, val path: String) : Supplier<Any> {
    override fun get(): Any {
        return buildString {
            append(strings[2])
            append(outer.name)
            append(strings[1])
            append(exchange.requestURI)
            append(strings[0])
            append(path)
        }
    }

    companion object {
        private val strings: Array<String> = Array(3) { "" }.also {
            decodeSegment(it, 0, "", 4, 28)
        }

        // Decodes the length-prefixed, XOR-encoded string constants.
        private fun decodeSegment(target: Array<String>, start: Int, encoded: String, firstLength: Int, key: Int): Int {
            var next = start
            var chunkLength = firstLength
            // Starting at -1 lets the same increment skip the length character before every chunk
            // except the first, whose length arrives as firstLength. For example, firstLength 4
            // reads characters 0 to 3, character 4 gives the next length, and the walk returns
            // once the index reaches the end.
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
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x11).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 72
                    1 -> 11
                    2 -> 111
                    3 -> 51
                    4 -> 92
                    5 -> 100
                    else -> 17
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
