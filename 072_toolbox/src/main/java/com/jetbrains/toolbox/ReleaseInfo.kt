/*
 * Holds a release's name, timestamp and owner as one value that compares by content. equals and
 * hashCode both use all three fields, so two instances with equal fields act as one key in hash
 * maps and sets. toString builds text from the fields joined by separators from a table that the
 * companion builds once when the class loads.
 */
package com.jetbrains.toolbox

class ReleaseInfo(val name: String, val timestamp: Long, val owner: EntrySource) {
    /**
     * Each earlier result is multiplied by 31 before the next field's hash is added, so two
     * releases that differ only in the order of equal values still tend to hash apart.
     */
    override fun hashCode() = (31 * name.hashCode() + timestamp.hashCode()) * 31 + owner.hashCode()

    override fun equals(other: Any?) =
        this === other || other is ReleaseInfo && name == other.name && timestamp == other.timestamp && owner == other.owner

    override fun toString(): String {
        // The separators are read from the table in reverse order, index 2 first and index 0 last.
        return strings[2] + name + strings[1] + timestamp + strings[0] + owner + ""
    }

    companion object {
        // Strings are kept scrambled in packed blocks and decoded once when the class loads.
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(5)
            var index = 0
            // each block: packed text, length of its first entry, block key
            for ((packed, firstLength, blockKey) in listOf(Triple("", 12, 13), Triple("", 9, 71))) {
                var entryLength = firstLength
                var position = -1
                while (true) {
                    position++
                    result[index++] = unscramble(blockKey, unmaskSingle(packed.substring(position, position + entryLength)))
                    position += entryLength
                    if (position >= packed.length) break
                    entryLength = packed[position].toInt()
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmaskSingle(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only one-char entries get this extra XOR with 0x25 before unscramble.
                chars[0] = (chars[0].toInt() xor 0x25).toChar()
            }
            return chars
        }

        private fun unscramble(blockKey: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 98
                    1 -> 77
                    2 -> 111
                    3 -> 50
                    4 -> 105
                    5 -> 64
                    else -> 37
                }
                // In the first block at position 0 the mask is 98, so the char is XORed with 13
                // xor 98, which is 111.
                chars[position] = (chars[position].toInt() xor (blockKey xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
