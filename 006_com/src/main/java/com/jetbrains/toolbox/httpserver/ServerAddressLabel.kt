/*
 * Builds the log message that LocalServer emits after a server starts: one decoded label followed
 * by the server's base URL. The labels are decoded once, with key 15, into a two-entry table of
 * which get reads only entry 0.
 */
package com.jetbrains.toolbox.httpserver

import com.sun.net.httpserver.HttpServer

import org.tinylog.Supplier

internal class ServerAddressLabel(private val server: HttpServer) : Supplier<Any> {
    override fun get() =
        buildString {
            append(labels[0])
            append(
                server.getBaseUrl()
            )
        }

    companion object {
        // Labels are stored encoded and decoded when the class is initialized.
        private val labels: Array<String> = run {
            val packed = ""
            val result = arrayOfNulls<String>(2)
            var index = 0
            // The first segment is 40 characters long; a later segment's length is the code of the
            // character that precedes it.
            var segmentLength = 40
            var position = -1
            while (true) {
                position++
                result[index++] = decode(15, toKeyChars(packed.substring(position, position + segmentLength)))
                position += segmentLength
                if (position >= packed.length) break
                segmentLength = packed[position].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun toKeyChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only a one-character segment is XORed with 6 before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // With key 15, index 0 is XORed with 15 xor 13 = 2; the salt repeats every seven
                // characters.
                val salt = when (index % 7) {
                    0 -> 13
                    1 -> 86
                    2 -> 115
                    3 -> 93
                    4 -> 16
                    5 -> 115
                    else -> 6
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
