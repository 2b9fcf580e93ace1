/*
 * Decodes a two-slot string table once, when the companion is first used, and checks whether a
 * given string equals its first entry. The table initializer walks one encoded literal segment by
 * segment. Each segment goes through maskShort and then through decode with key 66.
 */
package com.jetbrains.toolbox

/**
 * Compares a name with the stored default name.
 */
@Suppress("MagicNumber")
class DefaultNameCheck private constructor() {
    fun isDefaultName(s: String): Boolean {
        // The comparison is exact and case-sensitive String equality against slot 0.
        return s == Companion.strings[0]
    }

    companion object {
        // A run of segments; every segment after the first is preceded by its length.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // There are two slots, and the unchecked cast at the end treats every slot as
            // non-null.
            val result = arrayOfNulls<String>(2)
            var index = 0
            val encoded = ""
            var length = 7
            var position = -1
            while (true) {
                position++
                result[index++] = decode(66, maskShort(encoded.substring(position, position + length)))
                position += length
                if (position >= encoded.length) {
                    break
                }
                // The character after a segment gives the next segment's length as its char code,
                // and the increment at the top of the loop steps past it.
                length = encoded[position].code
            }
            result as Array<String>
        }

        private fun maskShort(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a one-character segment gets this extra XOR with 0x5f, and decode then
                // applies its own XOR on top.
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The shift repeats every seven characters, so characters 0 and 7 share shift 28.
                // Each char is XORed with key XOR shift, for example 66 xor 28 = 94 for index 0.
                val shift = when (i % 7) {
                    0 -> 28
                    1 -> 11
                    2 -> 45
                    3 -> 9
                    4 -> 55
                    5 -> 22
                    else -> 95
                }
                chars[i] = (chars[i].code xor (key xor shift)).toChar()
            }
            return String(chars).intern()
        }
    }
}
