/*
 * Supplies a tinylog message for a request handled through a ResponseWriter. get joins decoded
 * labels with the responder path and the request URI, both read through the writer. It then
 * appends the values of h and g on the request, separated by a space. The labels are decoded once,
 * with key 115, into a three-entry table.
 */
package com.jetbrains.toolbox.httpserver

import d.J1

import org.tinylog.Supplier

internal class RequestLineLabel<T>(
    private val writer: ResponseWriter,
    private val request: J1,
) : Supplier<Any> {
    /**
     * The writer's exchange and responder are read only when get runs, not when the label is
     * created.
     */
    override fun get() =
        buildString {
            append(labels[2])
            append(
                writer.responder.getPath()
            )
            append(labels[0])
            append(writer.exchange.requestURI)
            append(labels[1])
            append(request.h())
            append(' ')
            append(
                request.g()
            )
        }

    companion object {
        // Labels are stored encoded and decoded when the class is initialized.
        private val labels: Array<String> = run {
            val packed = ""
            val result = arrayOfNulls<String>(3)
            var index = 0
            // The first segment is 2 characters long; each later length is the code of the
            // character after the previous segment.
            var segmentLength = 2
            var position = -1
            while (true) {
                position++
                result[index++] = decode(115, toKeyChars(packed.substring(position, position + segmentLength)))
                position += segmentLength
                if (position >= packed.length) break
                segmentLength = packed[position].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun toKeyChars(value: String): CharArray {
            val chars = value.toCharArray()
            // XOR with 0x2d applies only to one-character segments.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // With key 115, index 0 is XORed with 115 xor 106 = 25; the salt cycles every
                // seven characters.
                val salt = when (index % 7) {
                    0 -> 106
                    1 -> 110
                    2 -> 98
                    3 -> 78
                    4 -> 32
                    5 -> 95
                    else -> 45
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
