/*
 * Immutable pair of a project list and a modification timestamp, with value-based equality,
 * hashing and a text form. Two snapshots are equal only when their lists are equal and their
 * timestamps match. hashCode mixes the same two fields, so equal snapshots hash alike.
 */
package com.jetbrains.toolbox

class ProjectSnapshot(val projects: List<ToolItem>, val lastModified: Long) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // ProjectSnapshot.
        if (javaClass != other?.javaClass) return false

        other as ProjectSnapshot

        if (projects != other.projects) return false
        if (lastModified != other.lastModified) return false

        return true
    }

    override fun hashCode(): Int {
        var result = projects.hashCode()
        // The usual 31-multiplier mix: a list hash of 5 and a lastModified of 2 give 31*5+2 = 157.
        result = 31 * result + lastModified.hashCode()
        return result
    }


    override fun toString(): String {
        // Builds the text from two table labels, each followed by one field, with projects first.
        return "${strings[1]}$projects${strings[0]}$lastModified"
    }
    companion object {
        // Encrypted string table: two blocks of length-prefixed chunks, each block with its own key
        private val strings: Array<String> = run {
            // Four slots, filled in decode order across both blocks.
            val decoded = Array(4) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u000f'.toInt()
            var pos = -1
            var key = 18
            var secondBlock = false
            while (true) {
                // Skips the length character so the substring begins at the chunk's first
                // character.
                pos++
                decoded[count++] = decodeString(key, toXorChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = data[pos].toInt()
                    continue
                }
                // After the second block the loop ends; after the first, it restarts with the
                // second block's own length and key.
                if (secondBlock) break
                data = ""
                length = data.length
                chunkLength = 'K'.toInt()
                pos = -1
                key = 8
                secondBlock = true
            }
            decoded
        }

        private fun toXorChars(flag: String): CharArray {val s = flag.toCharArray();if (s.size < 2) {s[0] = s[0].toInt().xor(29).toChar()};return s}
        private fun decodeString(index: Int, encodedChars: CharArray): String {
            for (i in encodedChars.indices) {
                // Each character is XORed with the block key combined with a constant chosen by
                // its index modulo 7.
                encodedChars[i] = encodedChars[i].toInt().xor((index xor when(i % 7) { 0 -> 88; 1 -> 91; 2 -> 17; 3 -> 80;4 -> 1; 5 -> 3;6 -> 29;else -> 29}.toInt())).toChar()
            }
            return String(encodedChars).intern()
        }
    }
}
