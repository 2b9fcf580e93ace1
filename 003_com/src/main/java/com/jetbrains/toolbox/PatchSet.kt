/*
 * Groups an InstalledApp header with a list of ContactInfo patches and treats the pair as a value:
 * equality and hash use both fields. totalSize sums one Long field across the list. The text form
 * labels the header and the patches with entries from a four-entry string table, decoded once when
 * the class is initialized from two source strings.
 */
package com.jetbrains.toolbox

class PatchSet(
    val header: InstalledApp,
    val patches: List<ContactInfo>,
) {
    fun totalSize(): Long {
        // Adds up each entry's expiry; an empty list gives 0, and the sum wraps on Long overflow.
        return patches.sumOf { entry ->
            entry.expiry
        }
    }

    override fun toString(): String {
        // Slot 3 comes before the header and slot 0 before the list.
        return "${strings[3]}$header${strings[0]}$patches"
    }

    override fun hashCode(): Int {
        // For header hash h and list hash p the result is h*31 + p; the list's hash follows
        // element order.
        return header.hashCode() * 31 + patches.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // Two sets are equal only when their headers match and their patch lists hold equal
        // elements in the same order.
        return if (this === other) true
        else if (other is PatchSet) {
            (
                    if (header != other.header) false
                    else patches == other.patches
                    )
        } else false
    }

    companion object {
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(4)
            var count = 0
            var blob = ""
            var length = blob.length
            // The first blob starts with a 10-char chunk under key 2; the second starts with 7
            // chars under key 53.
            var chunkLength = 10
            var offset = -1
            var key = 2
            var secondBlob = false

            // Every chunk after the first is preceded by a char holding its length.
            while (true) {
                offset++
                decoded[count++] = decode(key, toXorChars(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (secondBlob) break
                blob = ""
                length = blob.length
                chunkLength = 7
                offset = -1
                key = 53
                secondBlob = true
            }

            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings = result
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // One-char chunks are first XORed with 0x17.
                chars[0] = (chars[0].toInt() xor 0x17).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Under key 53, char 2 uses the mask 53 xor 114 = 71.
                val k = when (i % 7) {
                    0 -> 121
                    1 -> 119
                    2 -> 114
                    3 -> 115
                    4 -> 118
                    5 -> 111
                    else -> 23
                }
                chars[i] = (chars[i].toInt() xor (key xor k)).toChar()
            }
            return String(chars).intern()
        }
    }
}
