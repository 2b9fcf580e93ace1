/*
 * Writes a string onto a node: a non-empty value goes under one key of a three-entry table, while
 * an empty one calls f with another key instead. The keys are built once at class load from a
 * packed block.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class SetOptionalValue(private val value: String) : (fR) -> Unit {

    private companion object {
        private val keys: Array<String?>

        init {
            // Each packed entry is followed by a char holding the length of the next one.
            val result = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val length = packed.length
            // The first entry is 8 chars long; later lengths come from the char after each entry.
            var chunk = 8
            var offset = -1
            while (true) {
                offset++
                result[count++] = decode(4, prepare(packed.substring(offset, offset + chunk)))
                offset += chunk
                if (offset >= length) {
                    break
                }
                chunk = packed[offset].code
            }
            keys = result
        }

        /**
         * Only a one-char chunk gets its first char XORed with 0x36 before decoding.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 108
                    1 -> 19
                    2 -> 1
                    3 -> 84
                    4 -> 77
                    5 -> 38
                    else -> 54
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(p1: fR) {
        writeValueOrEmpty(p1)
    }

    fun writeValueOrEmpty(node: fR) {
        val mode = getSharedValues()

        if (value.isEmpty()) {
            node.f(keys[2])
            // When getSharedValues() returns null the empty case does not stop here, so the empty
            // value is also written under keys[1].
            if (mode != null) return
        }

        node.a(keys[1], value)
    }
}
