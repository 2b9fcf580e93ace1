/*
 * Builds a tinylog message about a response: decoded table entries around the writer's handler
 * prefix and exchange URI, followed by the results of h() and g() on the given LM value, separated
 * by a space. All of these are read only when the logger calls get(). Table decoding follows the
 * same length-prefixed scheme as the sibling message classes, with key 78 and its own mask cycle.
 */
package com.jetbrains.toolbox.http

import d.LM

import org.tinylog.Supplier

internal class ResponseLogMessage<T>(private val writer: ResponseWriter, private val response: LM) : Supplier<Any> {
    companion object {
        // Message table unpacked from length-prefixed chunks and decoded once per class.
        private val messages: Array<String> = run {
            // Three slots filled from pieces, starting with a first length of 2.
            val result = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val length = packed.length
            var chunk = 2
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(78, prepare(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) break
                chunk = packed[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character pieces get an extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // With key 78, index 6 falls to the else branch with mask 113, giving an XOR of 78
                // xor 113 = 63.
                val mask = when (index % 7) {
                    0 -> 48
                    1 -> 85
                    2 -> 40
                    3 -> 70
                    4 -> 44
                    5 -> 81
                    else -> 113
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * h() and g() are called at formatting time, not when this object is created.
     */
    override fun get(): Any =
        StringBuilder().apply {
            append(messages[1])
            append(writer.handler.getPrefix())
            append(messages[0])
            append(writer.exchange.requestURI)
            append(messages[2])
            append(response.h())
            append(' ')
            append(response.g())
        }.toString()
}
