/*
 * Provides the file that a detected item keeps in its channel directory. The file name comes from
 * a two-entry table that is decoded when the companion loads.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * The constructor is private, so instances can only be created by code within this class.
 */
internal class ToolboxFiles private constructor() {
    fun getLocalFile(item: DetectedItem): File {
        return File(item.channel.directory(), strings[1])
    }

    companion object {
        // Decoded string constants
        private val strings: Array<String> = run {
            val ss = Array(2) { "" }
            var i = 0
            var s = ""
            var length = "".length
            var c = '\u0004'
            var i1 = -1
            // A single pass: each segment's length comes from the character before it, and every
            // segment is decoded with the same key.
            while (true) {
                i1++
                val s1 = decodeString(58, xorChars(s.substring(i1, i1 + c.code)))
                ss[i++] = s1
                i1 += c.code
                if (i1 >= length) break
                c = s[i1]
            }
            ss
        }

        /**
         * Only single-character segments get this extra mask before the positional decoding.
         */
        private fun xorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x7c).toChar()
            }
            return cs
        }

        private fun decodeString(i: Int, cs: CharArray): String {
            val length = cs.size
            var i2 = 0
            while (true) {
                if (length <= i2) {
                    return (String(cs) as java.lang.String).intern()
                }
                val c = cs[i2]
                val i7 = when (i2 % 7) {
                    0 -> 62
                    1 -> 50
                    2 -> 61
                    3 -> 117
                    4 -> 92
                    5 -> 116
                    else -> 124
                }
                cs[i2] = (c.code xor (i xor i7)).toChar()
                i2++
            }
        }
    }
}
