/*
 * Supplies a tinylog message describing one exchange: get concatenates decoded labels with the
 * responder's path, the exchange's request URI and the name given to the constructor. The labels
 * are decoded once, with key 71, into a three-entry table that get reads at indices 2, 0 and 1.
 */
package com.jetbrains.toolbox.httpserver

import com.sun.net.httpserver.HttpExchange

import org.tinylog.Supplier

internal class ExchangeLabel<T>(
    private val responder: HttpResponder,
    private val exchange: HttpExchange,
    private val name: String,
) : Supplier<Any> {
    override fun get() =
        buildString {
            append(labels[2])
            append(
                responder.getPath()
            )
            append(labels[0])
            append(exchange.requestURI)
            append(labels[1])
            append(name)
        }

    companion object {
        // Labels are stored encoded and decoded when the class is initialized.
        private val labels: Array<String> = run {
            val packed = ""
            val result = arrayOfNulls<String>(3)
            var index = 0
            // The first segment is 2 characters long; each later length is the code of the
            // character that follows the previous segment.
            var segmentLength = 2
            var position = -1
            while (true) {
                position++
                result[index++] = decode(71, toKeyChars(packed.substring(position, position + segmentLength)))
                position += segmentLength
                // The loop ends when the position passes the end of packed, so the segment count
                // must match the three slots.
                if (position >= packed.length) break
                segmentLength = packed[position].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun toKeyChars(value: String): CharArray {
            val chars = value.toCharArray()
            // XOR with 0x36 applies only to one-character segments.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt cycles every seven characters. With key 71, index 0 uses 71 xor 35 =
                // 100.
                val salt = when (index % 7) {
                    0 -> 35
                    1 -> 19
                    2 -> 44
                    3 -> 74
                    4 -> 9
                    5 -> 11
                    else -> 54
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
