package com.jetbrains.toolbox

import com.a.a.c.j.fR

class Platform2(val info: fR) : Comparable<Platform2> {
    /**
     * Zero means a feature that is not supported, supported values start from 1
     */
    val value: Int
        get() = info.a(mPrefix).asInt(0)

    /**
     * Does this value represent a supported feature?
     */
    val isPositive: Boolean
        get() = this.value > 0

    override fun equals(other: Any?): Boolean {
        return this.value == when (other) {
            !is Platform2 -> return false
            else -> other.value
        }
    }

    override fun hashCode(): Int {
        return this.value
    }

    override fun compareTo(other: Platform2): Int {
        return this.value - other.value
    }

    private companion object {
        private val strings: Array<String> = arrayOfNulls<String>(3).let { table ->
            unpack(table, 0, "", 4, 73)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        /**
         * The field of [info] holding the version number
         */
        private val mPrefix = strings[1]

        /**
         * Fills [table] from [packed], where every entry after the first is preceded by its length;
         * returns the next free index.
         */
        private fun unpack(table: Array<String?>, from: Int, packed: String, firstSize: Int, key: Int): Int {
            var index = from
            var size = firstSize
            var start = 0
            while (true) {
                table[index++] = decode(key, mask(packed.substring(start, start + size)))
                start += size
                if (start >= packed.length) return index
                size = packed[start].code
                start++
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 83
                    1 -> 63
                    2 -> 80
                    3 -> 17
                    4 -> 120
                    5 -> 127
                    else -> 9
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
