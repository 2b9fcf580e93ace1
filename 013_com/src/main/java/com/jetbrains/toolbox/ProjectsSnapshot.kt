/*
 * Holds a list of ProjectState values with a modification time and gives it equality, hashing and
 * a readable form. Equality depends on InstalledTool.isDebug(). With the flag off, only the same
 * instance compares equal; with it on, snapshots compare by projects and lastModified. toString
 * takes its labels from a companion table that prepare and decode fill once, on first use of the
 * companion.
 */
package com.jetbrains.toolbox

/**
 * A snapshot of the latest state of given projects.
 */
class ProjectsSnapshot(val projects: List<ProjectState>, val lastModified: Long) {

    override fun equals(other: Any?): Boolean {
        // The flag is read on every call, so the result for the same pair of objects can change if
        // the flag changes.
        val debug = InstalledTool.isDebug()
        if (this === other) return true
        // without the flag the classes are never considered equal
        val otherClass = if (debug) other?.javaClass else null
        // With the flag off, otherClass is null and javaClass is never null, so any object other
        // than this returns false here. With the flag on, subclasses also return false because the
        // classes must match exactly.
        if (javaClass != otherClass) return false

        // The cast cannot fail here, since the exact class already matched above.
        other as ProjectsSnapshot

        if (projects != other.projects) return false
        if (lastModified != other.lastModified) return false

        return true
    }

    override fun hashCode(): Int {
        // Computes 31 * projects.hashCode() + lastModified.hashCode(). It uses the same two fields
        // that equals compares, so snapshots equal under the debug rule share a hash.
        var result = projects.hashCode()
        result = 31 * result + lastModified.hashCode()
        return result
    }

    override fun toString(): String {
        // Labels come from entries 0 and 2 of the decoded table, and the trailing empty string
        // adds nothing.
        return strings[0] +
                projects +
                strings[2] +
                lastModified +
                ""
    }

    companion object {
        // Decodes the string table embedded in this class.
        private val strings: Array<String> = run {
            val tempArray = arrayOfNulls<String>(4)
            var currentIndex = 0
            var compositeString = ""
            var compositeStringLength = compositeString.length
            var transformationIndex = -1
            var transformationLength = 26
            var key = 98
            var secondPart = false
            while (true) {
                // get the encoded substring here
                val encodedText =
                    compositeString.substring(++transformationIndex, transformationIndex + transformationLength)
                tempArray[currentIndex++] = decode(key, prepare(encodedText))
                transformationIndex += transformationLength
                if (transformationIndex < compositeStringLength) {
                    transformationLength = compositeString[transformationIndex].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // the second block of encoded strings uses its own key
                secondPart = true
                compositeString = ""
                compositeStringLength = compositeString.length
                transformationIndex = -1
                transformationLength = 15
                key = 127
            }
            @Suppress("UNCHECKED_CAST")
            tempArray as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // One-character segments get an extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each character is XORed with key xor a salt chosen by index % 7, so index 7 reuses
            // the salt of index 0.
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 15
                    1 -> 64
                    2 -> 17
                    3 -> 7
                    4 -> 69
                    5 -> 62
                    else -> 107
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
