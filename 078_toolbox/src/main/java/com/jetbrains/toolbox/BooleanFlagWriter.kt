/*
 * Passes one fixed string, decoded once from an embedded block at class load, and the
 * constructor's boolean to the a method of a given fR, then returns that same fR, so it fits a
 * chain of (fR) -> fR steps.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class BooleanFlagWriter(private val enabled: Boolean) : (fR) -> fR {
    private companion object {
        // One encoded block of length-prefixed segments.
        private val strings: Array<String> = run {
            val result = Array(2) { "" }
            var index = 0
            val text = ""
            var length = 27
            var pos = 0
            while (true) {
                // The first segment is 27 chars; the char after each segment holds the next
                // segment's length, and the result array has room for two segments.
                result[index++] = decode(102, unpack(text.substring(pos, pos + length)))
                pos += length
                if (pos >= text.length) break
                length = text[pos].code
                pos++
            }
            result
        }

        private fun unpack(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x1c).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 122
                    1 -> 94
                    2 -> 57
                    3 -> 122
                    4 -> 35
                    5 -> 124
                    else -> 28
                }
                // Masks cycle every seven chars, so index 8 reuses the mask of index 1.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
    
    override fun invoke(node: fR): fR = node.apply {
        a(strings[0], enabled)
    }
}
