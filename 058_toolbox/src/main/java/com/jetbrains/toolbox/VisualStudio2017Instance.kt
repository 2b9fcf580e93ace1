/*
 * A value type holding the four strings that identify one instance. equals and hashCode both use
 * exactly these four fields, so two instances are equal only when all four match. toString joins
 * the fields with separator strings taken from the strings table. That table is built once in the
 * companion from two packed sources of length-prefixed chunks, the first unmasked with key 119 and
 * the second with key 92.
 */
package com.jetbrains.toolbox

class VisualStudio2017Instance(val instanceId: String, val displayName: String, val version: String, val installPath: String) {
    override fun toString(): String {
        // Entries 5, 4, 7 and 6, in that order, come before id, name, version and path.
        return "${strings[5]}$instanceId${strings[4]}$displayName${strings[7]}$version${strings[6]}$installPath"
    }

    override fun hashCode(): Int {
        // Folds the field hashes in declaration order: with hashes a, b, c and d the result is
        // ((a*31+b)*31+c)*31+d, and Int overflow simply wraps.
        var result = instanceId.hashCode()
        result = 31 * result + displayName.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + installPath.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The is-check also rejects null.
        if (other !is VisualStudio2017Instance) return false

        return instanceId == other.instanceId &&
                displayName == other.displayName &&
                version == other.version &&
                installPath == other.installPath
    }

    companion object {
        // Two packed sources, each a sequence of length-prefixed masked chunks.
        private val strings: Array<String> = run {
            // Eight entries in total across both sources.
            val result = arrayOfNulls<String>(8)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 7
            var pos = -1
            var key = 119
            var secondPart = false
            while (true) {
                pos++
                result[count++] = decode(key, toChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = packed[pos].code
                    continue
                }
                if (secondPart) break
                secondPart = true
                packed = ""
                length = packed.length
                // The second source's first chunk is 14 chars long, and its chunks are unmasked
                // with key 92.
                chunkLength = 14
                pos = -1
                key = 92
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Undoes the mask on a single-character constant before decoding.
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1f).toChar()
            }
            return chars
        }

        // Reverses the XOR mask applied to the string constants of this class.
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // For example, index 13 gives 13 % 7 = 6 and mask 31, so with key 92 that char is
                // XORed with 92 xor 31 = 67.
                val mask = when (index % 7) {
                    0 -> 32
                    1 -> 119
                    2 -> 47
                    3 -> 102
                    4 -> 105
                    5 -> 10
                    else -> 31
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
