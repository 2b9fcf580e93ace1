package com.jetbrains.toolbox

class ProjectSnapshot(val projects: List<Descriptor>, val lastModified: Long) {

    /**
     * Checks if this object is equal to the specified object.
     *
     * @param other the object to compare with
     * @return true if both objects are equal, false otherwise
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || this.javaClass != other.javaClass) {
            return false
        }
        val snapshot = other as ProjectSnapshot
        if (this.projects != snapshot.projects) {
            return false
        }
        return this.lastModified == snapshot.lastModified
    }

    /**
     * Calculates the hash code for the object.
     *
     * @return The hash code value for this object.
     */
    override fun hashCode(): Int {
        var result = projects.hashCode()
        result = 31 * result + lastModified.hashCode()
        return result
    }

    /**
     * Returns a string representation of this snapshot with its projects and last modification time.
     */
    override fun toString(): String {
        return STRINGS[2] + projects + STRINGS[1] + lastModified + ""
    }

    private companion object {
        private val STRINGS: Array<String> = decodeStrings()

        // Builds the string table from two encoded blobs.
        private fun decodeStrings(): Array<String> {
            val table = ArrayList<String>(4)
            decodeBlob("", 75, 127, table)
            decodeBlob("", 26, 112, table)
            return table.toTypedArray()
        }

        // Each chunk after the first is prefixed by a char holding its length.
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var pos = 0
            var length = firstLength
            while (true) {
                out.add(decode(key, unmask(blob.substring(pos, pos + length))))
                pos += length
                if (pos >= blob.length) {
                    return
                }
                length = blob[pos].code
                pos++
            }
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 26
                    1 -> 102
                    2 -> 43
                    3 -> 105
                    4 -> 100
                    5 -> 35
                    else -> 59
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
