/*
 * Holds five strings as an immutable value, with field-wise equality and an ordered hash. Its text
 * form places entries from a string table between the fields; the companion fills that table once,
 * on first use, by splitting packed segments into chunks and unmasking each chunk.
 */
package com.jetbrains.toolbox

/** Similar record as [NameValuePair] but with 5 separate strings  */
class FiveStringRecord
/** Creates a new record  */
(value1: String, value2: String, value3: String, value4: String, value5: String) {
    val first: String =
        value1

    val second: String =
        value2

    val third: String =
        value3

    val fourth: String =
        value4

    val fifth: String =
        value5

    // Table entries 8, 3, 5, 2 and 9 come before the first to fifth fields in turn.
    override fun toString(): String =
        STRINGS[8] + first + STRINGS[3] + second + STRINGS[5] + third + STRINGS[2] + fourth + STRINGS[9] + fifth + ""

    // Folds the fields left to right with multiplier 31, so field order matters; equal records
    // hash alike because equals compares the same five fields.
    override fun hashCode(): Int =
        31 * (31 * (31 * (31 * first.hashCode() + second.hashCode()) + third.hashCode()) + fourth.hashCode()) + fifth.hashCode()

    override fun equals(o: Any?): Boolean =
        this === o || (o is FiveStringRecord && first == o.first && second == o.second && third == o.third && fourth == o.fourth && fifth == o.fifth)

    private companion object {
        /** Two packed segments; in each the first chunk has a fixed length, every later chunk is preceded by its length. */
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = run {
            val strings = arrayOfNulls<String>(10)
            var count = 0
            // Each triple gives the segment data, the length of its first chunk and its unmask
            // key; strings from the second segment continue at the next free slot.
            for ((data, firstLength, key) in listOf(Triple("", 12, 92), Triple("", 23, 113))) {
                var chunkLength = firstLength
                var index = 0
                while (true) {
                    strings[count++] = decode(key, prepare(data.substring(index, index + chunkLength)))
                    index += chunkLength
                    if (index >= data.length) break
                    // The char after a chunk gives the next chunk's length, and index then skips
                    // past it.
                    chunkLength = data[index].code
                    index++
                }
            }
            strings as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-char chunks get this extra xor before unmasking.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        /** Unmasks one packed string with the given key and a repeating seven-value mask. */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 40
                    1 -> 50
                    2 -> 97
                    3 -> 20
                    4 -> 66
                    5 -> 86
                    else -> 25
                }
                // For example, key 92 at position 0 xors each char with 92 xor 40 = 116.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
