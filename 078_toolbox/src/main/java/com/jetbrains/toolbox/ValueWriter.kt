/*
 * Writes a release entry's data into a given fR by passing one decoded string and that data, cast
 * to fN, to node.a. The string table is decoded once at class load.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

internal class ValueWriter(private val releaseEntry: ReleaseEntry) : (fR) -> Unit {
    private companion object {
        // One encoded block of length-prefixed segments.
        private val strings: Array<String> = run {
            val result = Array(2) { "" }
            var index = 0
            val text = ""
            // The block's first segment is 9 chars; each following char gives the next segment's
            // length, filling a two-slot array.
            var length = 9
            var pos = 0
            while (true) {
                result[index++] = decode(48, unpack(text.substring(pos, pos + length)))
                pos += length
                if (pos >= text.length) break
                length = text[pos].code
                pos++
            }
            result
        }

        private fun unpack(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-char segments get this extra XOR before decoding.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x29).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 4
                    1 -> 125
                    2 -> 87
                    3 -> 5
                    4 -> 53
                    5 -> 123
                    else -> 41
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
    
    override fun invoke(node: fR) {
        // Fails with an exception if getData() returns a value that is not a non-null fN.
        node.a(strings[0], releaseEntry.getData() as fN)
    }
}
