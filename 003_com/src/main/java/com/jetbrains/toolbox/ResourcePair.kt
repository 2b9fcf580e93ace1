/*
 * Holds two fR values as a pair with value-based equality: equals and hashCode both use first and
 * then second, so two pairs are equal only when both components match in the same order. toString
 * joins the components with entries from a companion string table, which unpack, mask and decode
 * build once when the companion is initialised.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ResourcePair(val first: fR, val second: fR) {

    override fun toString(): String {
        return strings[2] +
                first +
                strings[1] +
                second +
                ""
    }

    override fun hashCode(): Int {
        var result = first.hashCode()
        // Standard 31-multiplier combination, so swapping first and second generally changes the
        // hash, in line with equals being order-sensitive.
        result = 31 * result + second.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Identity shortcut before any field comparison.
        if (this === other) return true
        return when (other) {
            !is ResourcePair -> false
            first != other.first -> false
            second != other.second -> false
            else -> true
        }
    }

    private companion object {
        /**
         * The inner unpack fills from index 0 and returns the next free index, which the outer
         * unpack uses as its start, so the two calls write consecutive slots of the four-entry
         * table.
         */
        private val strings: Array<String> = arrayOfNulls<String>(4).let { table ->
            unpack(table, unpack(table, 0, "", 4, 106), "", 17, 81)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        /**
         * Fills [table] from [packed], where every entry after the first is preceded by its length;
         * returns the next free index.
         */
        private fun unpack(table: Array<String?>, from: Int, packed: String, firstSize: Int, key: Int): Int {
            var index = from
            var size = firstSize
            var start = 0
            while (true) {
                // Each entry is masked, then decoded with the key, and the result is interned.
                table[index++] = decode(key, mask(packed.substring(start, start + size)))
                start += size
                if (start >= packed.length) return index
                // After the first entry, the length of each next entry is read from the char code
                // at start, and start then moves past that length char.
                size = packed[start].code
                start++
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-char entries get this extra XOR on their single char.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 41
                    1 -> 67
                    2 -> 8
                    3 -> 76
                    4 -> 97
                    5 -> 93
                    else -> 64
                }
                // Each char is XORed with key XOR a salt chosen by its position modulo 7, so salts
                // repeat every seven chars; the char at index 8, for example, uses the index-1
                // salt.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
