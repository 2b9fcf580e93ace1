/*
 * Pairs a project list with a modification timestamp as a value compared by content. Equality and
 * hashing use both fields, and toString takes its labels from a string table that the companion
 * object builds once when it loads.
 */
package com.jetbrains.toolbox

class CachedProjects(val projects: List<ProjectInfo>, val lastModified: Long) {
    /**
     * Two instances are equal only when they have exactly the same class, equal project lists and
     * the same timestamp, so a subclass instance never equals a base instance.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }
        other as CachedProjects
        if (projects != other.projects) {
            return false
        }
        if (lastModified != other.lastModified) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = projects.hashCode()
        // Combines the two field hashes with the usual multiplier of 31, so objects that equals
        // treats as the same also hash alike.
        result = 31 * result + lastModified.hashCode()
        return result
    }

    override fun toString(): String {
        return "${strings[1]}$projects${strings[2]}$lastModified"
    }

    companion object {
        private val strings: Array<String> = decodeTable()

        // Builds the string table from its two encoded pools.
        private fun decodeTable(): Array<String> {
            val table = Array(4) { "" }
            var count = 0
            var pool = ""
            var key = 3
            var segment = 'K'.toInt()
            var index = -1
            var lastPool = false
            // Each pass decodes one segment that starts just after index. The character right
            // after a segment gives the length of the next one. When the first pool runs out, the
            // loop starts once more on the second pool with its own key and starting length, then
            // stops.
            while (true) {
                index++
                table[count++] = decrypt(key, unmaskChars(pool.substring(index, index + segment)))
                index += segment
                if (index < pool.length) {
                    segment = pool[index].toInt()
                    continue
                }
                if (lastPool) {
                    break
                }
                pool = ""
                key = 102
                segment = 15
                index = -1
                lastPool = true
            }
            return table
        }

        private fun unmaskChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-character segments get this extra XOR before decrypt runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x79).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles through seven values by character position, and each is XORed
                // with the pool key; the decoded strings are interned.
                val shift = when (index % 7) {
                    0 -> 122
                    1 -> 50
                    2 -> 48
                    3 -> 97
                    4 -> 117
                    5 -> 90
                    else -> 121
                }
                chars[index] = (chars[index].toInt() xor (key xor shift)).toChar()
            }
            return String(chars).intern()
        }
    }
}
