/*
 * Wraps a config node as a comparable version whose identity is one integer code read from the
 * node. Equality, hashing and ordering all use that code alone, so two configs with the same code
 * are equal even when their other fields differ.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class Version(val config: Zga) : Comparable<Version> {
    /**
     * The default 0 applies when the entry gives no integer, which makes isPositive false.
     */
    val code: Int
        get() = config.Zc(strings[1]).asIntegerOrDefault(0)

    val isPositive: Boolean
        get() = code > 0

    override fun equals(other: Any?): Boolean {
        if (other !is Version) {
            return false
        }

        val left = this
        val right = other as Version

        return left.code == right.code
    }

    override fun hashCode(): Int {
        // This agrees with equals, since both depend only on code.
        return code
    }

    override operator fun compareTo(other: Version): Int {
        // The sign gives the order: codes 5 and 3 give 2, so this version sorts after the other.
        return code - other.code
    }

    companion object {
        private val SALTS = intArrayOf(14, 71, 20, 65, 115, 71, 126)

        // Encoded string table of length-prefixed chunks
        private val strings: Array<String> = decodeStrings("", 4, 40, 3)

        private fun decodeStrings(data: String, firstLength: Int, key: Int, count: Int): Array<String> {
            val table = arrayOfNulls<String>(count)
            var index = 0
            var length = firstLength
            var offset = 0
            while (true) {
                table[index++] = decode(key, data.substring(offset, offset + length))
                offset += length
                if (offset >= data.length) {
                    break
                }
                length = data[offset].code
                offset++
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Character i is XORed with key XOR SALTS[i % 7], so position 9 uses SALTS[2].
         */
        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor SALTS[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
