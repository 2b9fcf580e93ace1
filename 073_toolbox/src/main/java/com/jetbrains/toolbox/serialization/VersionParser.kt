/*
 * Matches a whole version string against one regular expression taken from a private string table,
 * and exposes four of its capture groups. The match runs once, when the instance is built, so each
 * getter only reads the stored result. If the whole string does not match, match is null and every
 * getter returns its empty result.
 */
package com.jetbrains.toolbox.serialization

class VersionParser(source: String) {
    companion object {
        private val strings: Array<String>

        // Decodes the string table used by this class.
        init {
            val strings1 = arrayOfNulls<String>(2)
            var count = 0
            val currentBlock = ""
            val end = currentBlock.length
            var nextStart = 231
            var position = -1
            // Unlike the other tables, this one uses a single block and a fixed section of 89.
            // Each pass reads a chunk, stores it, then takes the char past it as the next length
            // until the block ends.
            while (true) {
                position++
                val data = decryptString(89, toKeyChars(currentBlock.substring(position, position + nextStart)))
                strings1[count++] = data
                position += nextStart
                if (position >= end) {
                    break
                }
                nextStart = currentBlock[position].code
            }
            strings = strings1 as Array<String>
        }

        private fun toKeyChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                val key = 0x65
                chars[0] = (chars[0].code xor key).toChar()
            }
            return chars
        }

        // XORs each char with the key combined with a position-dependent value.
        private fun decryptString(keyChar: Int, ch: CharArray): String {
            val length = ch.size
            var index = 0
            while (index < length) {
                val key = when (index % 7) {
                    0 -> 106
                    1 -> 54
                    2 -> 3
                    3 -> 72
                    4 -> 100
                    5 -> 43
                    else -> 101
                }
                val xorKey = keyChar xor key
                ch[index] = (ch[index].code xor xorKey).toChar()
                index++
            }
            return String(ch).intern()
        }
    }

    private val pattern = Regex(strings[0])
    /**
     * matchEntire requires the pattern to cover all of source; a partial match gives null.
     */
    private val match = pattern.matchEntire(source)

    fun getPrefix(): String {
        // Group 2 falls back to an empty string when the match or the group is absent, while the
        // other getters return null in that case.
        return match?.groups?.get(2)?.value ?: ""
    }

    fun getBranch(): String? {
        return match?.groups?.get(7)?.value
    }

    fun getBuild(): String? {
        return match?.groups?.get(8)?.value
    }

    fun getRevision(): String? {
        return match?.groups?.get(11)?.value
    }
}
