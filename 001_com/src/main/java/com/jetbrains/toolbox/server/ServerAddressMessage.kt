/*
 * Supplies the log line announcing a started server: one fixed text piece followed by the server's
 * base URL, built when tinylog calls get.
 */
package com.jetbrains.toolbox.server

import com.sun.net.httpserver.HttpServer
import org.tinylog.Supplier

internal class ServerAddressMessage(val server: HttpServer) : Supplier<Any> {
    override fun get(): Any {
        return buildString {
            append(strings[1])
            append(server.baseUrl)
        }
    }

    companion object {
        private val strings: Array<String> = Array(2) { "" }.also {
            // The segment starts at slot 0 with a six-character first chunk. Each later chunk's
            // length comes from the character right after the previous chunk.
            decodeSegment(it, 0, "", 6, 36)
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
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x71).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 101
                    1 -> 120
                    2 -> 32
                    3 -> 33
                    4 -> 54
                    5 -> 92
                    else -> 113
                }
                // XOR is its own inverse, so applying the same key xor mask again at the same
                // position would give back the input character.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern makes equal decoded strings share one instance from the JVM's string pool.
            return String(chars).intern()
        }
    }
}
