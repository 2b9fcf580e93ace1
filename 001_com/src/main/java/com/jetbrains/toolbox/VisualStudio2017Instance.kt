/*
 * Holds the four strings describing one Visual Studio installation. Equality and hashing cover all
 * four fields, so instances work as set elements or map keys. toString interleaves the fields with
 * labels taken from an eight-slot companion table, which two length-prefixed blocks fill at class
 * load, each under its own key.
 */
package com.jetbrains.toolbox

class VisualStudio2017Instance(
    val instanceId: String,
    val installationPath: String,
    val installationVersion: String,
    val displayName: String
) {

    override fun hashCode(): Int {
        // Fields are combined with the 31 multiplier in declaration order, so instances that are
        // equal under equals always hash alike.
        var result = instanceId.hashCode()
        result = 31 * result + installationPath.hashCode()
        result = 31 * result + installationVersion.hashCode()
        result = 31 * result + displayName.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VisualStudio2017Instance) return false

        // Fields are compared in the same order used for hashing; the first mismatch returns
        // false.
        if (instanceId != other.instanceId) return false
        if (installationPath != other.installationPath) return false
        if (installationVersion != other.installationVersion) return false
        if (displayName != other.displayName) return false

        return true
    }

    override fun toString(): String {
        // Labels from slots 7, 1, 0 and 6 precede the id, path, version and display name in turn.
        return strings[7] +
            instanceId + strings[1] +
            installationPath + strings[0] +
            installationVersion + strings[6] +
            displayName +
            ""
    }

    companion object {

        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = (arrayOfNulls<String>(8) as Array<String>).also {
            // The second block starts at the index the first block returned, so the two blocks
            // fill the table without overlapping.
            val next = decodeChunks(it, "", 10, 76, 0)
            decodeChunks(it, "", 14, 78, next)
        }

        // Splits a length-prefixed block of encoded constants and decodes each part.
        private fun decodeChunks(target: Array<String>, source: String, firstLength: Int, key: Int, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = -1
            // Each chunk's length comes from the character just before it, except the first, whose
            // length is passed in; with firstLength 10, the chunk is source[0..10), the character
            // at 10 sets the next length, and the next chunk starts at 11.
            while (true) {
                pos++
                target[index++] = decode(key, toChars(source.substring(pos, pos + length)))
                pos += length
                if (pos >= source.length) {
                    return index
                }
                length = source[pos].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character chunks are XORed with 0x7e before the shared mask pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Position 9 uses mask 76 because 9 % 7 is 2; that mask is XORed with the block
                // key before it is applied to the character.
                val mask = when (i % 7) {
                    0 -> 27
                    1 -> 27
                    2 -> 76
                    3 -> 40
                    4 -> 29
                    5 -> 111
                    else -> 126
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
