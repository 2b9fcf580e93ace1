package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import kotlin.text.B4
import kotlin.text.StringsKt

/**
 * Accepts only directories, matching each name against a B4 built from the prefix and
 * stringTable[2]. The three-entry string table is decoded once, in the companion object, from a
 * single block with one key. Other files are rejected before the table is consulted.
 */
internal class PrefixDirectoryFilter2(private val prefix: String) : FileFilter {
    override fun accept(file: File): Boolean {
        // Only stringTable[2] is read here. The prefix goes through StringsKt.a along with that
        // entry before B4 checks the name.
        if (file.isDirectory && B4(StringsKt.a(this.prefix, "", stringTable[2], false)).a(file.name))
            return true
        return false
    }

    companion object {
        private val stringTable: Array<String> = buildStringTable()

        // Decodes the encrypted string constants of this class.
        private fun buildStringTable(): Array<String> {
            // Three slots, matching the number of length-prefixed segments the loop below reads.
            val ss = arrayOfNulls<String>(3)
            var i = 0
            val s = ""
            val length = s.length
            var count = 4
            var index = -1
            val key = 25
            while (true) {
                // index is bumped past the length char that was read at the end of the previous
                // pass. On the first pass this bump takes index from -1 to 0.
                index++
                ss[i++] = decodeString(key, toObfuscatedChars(s.substring(index, index + count)))
                index += count
                // The loop stops as soon as the index passes the end of the block; otherwise the
                // char at index holds the next segment's length.
                if (index >= length) break
                count = s[index].code
            }
            @Suppress("UNCHECKED_CAST")
            return ss as Array<String>
        }

        private fun toObfuscatedChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0]!!.code.xor((65))).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            if (chars.size != 0) for (i in chars.indices) chars[i] =
                    chars[i]!!.code.xor((key xor xorMask(i % 7))).toChar()
            return String(chars).intern()
        }

        private fun xorMask(index: Int): Int {
            return when (index) {
                0 -> 50
                1 -> 39
                2 -> 42
                3 -> 92
                4 -> 100
                5 -> 113
                else -> 65
            }
        }
    }
}
