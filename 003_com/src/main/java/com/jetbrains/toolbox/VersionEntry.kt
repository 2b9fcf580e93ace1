/*
 * Describes one version by name, timestamp and EntrySource, with value equality over all three
 * fields and a hashCode built from the same fields. toString interleaves the fields with labels
 * from a companion string table, which is built once by two chained unpack calls whose entries
 * pass through mask and decode.
 */
package com.jetbrains.toolbox

class VersionEntry(val name: String, val timestamp: Long, val source: EntrySource) {

    override fun toString(): String {
        // Uses table entries 2, 0 and 4 in that order as labels, regardless of the order in which
        // they were unpacked.
        return strings[2] +
                name +
                strings[0] +
                timestamp +
                strings[4] +
                source +
                ""
    }

    override fun hashCode(): Int {
        var hash = name.hashCode()
        // Long.hashCode folds the high 32 bits into the low 32, so the high bits of timestamp also
        // affect the hash.
        hash = 31 * hash + timestamp.hashCode()
        hash = 31 * hash + source.hashCode()
        return hash
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Fields are checked in order, and the first mismatch returns false.
        return when (other) {
            !is VersionEntry -> false
            name != other.name -> false
            timestamp != other.timestamp -> false
            source != other.source -> false
            else -> true
        }
    }

    private companion object {
        private val strings: Array<String> = arrayOfNulls<String>(5).let { table ->
            unpack(table, unpack(table, 0, "", 15, 19), "", 11, 119)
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
                table[index++] = decode(key, mask(packed.substring(start, start + size)))
                start += size
                // Stops once start reaches the end of packed, returning the index after the last
                // entry written.
                if (start >= packed.length) return index
                size = packed[start].code
                start++
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Applies to single-char entries only; longer entries skip this XOR.
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 61
                    1 -> 104
                    2 -> 32
                    3 -> 10
                    4 -> 73
                    5 -> 32
                    else -> 62
                }
                // XOR is its own inverse, so applying the same key and salt sequence a second time
                // returns the original chars.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
