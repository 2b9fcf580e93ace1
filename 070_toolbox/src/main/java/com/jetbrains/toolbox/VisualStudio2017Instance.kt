/*
 * Value holder for one Visual Studio installation: its instance id, path, version and display
 * name. Equality and hashing both use all four fields, in the same order, so equal instances give
 * equal hashes and work as set or map keys. toString places labels between the fields. The labels
 * come from a string table in the companion object, built when the class loads from two blocks of
 * length-prefixed pieces.
 */
package com.jetbrains.toolbox

internal class VisualStudio2017Instance(
        val instanceId: String,
        val installationPath: String,
        val installationVersion: String,
        val displayName: String) {
    /**
     * Uses table entries 6, 2, 7 and 1 as separators, so it relies on the combined order of both
     * blocks.
     */
    override fun toString(): String = strings[6] + instanceId + strings[2] + installationPath + strings[7] + installationVersion + strings[1] + displayName + ""

    override fun hashCode(): Int {
        var result = instanceId.hashCode()
        // Multiplying by 31 before each add means the position of a field matters: swapping path
        // and version changes the hash.
        result = result * 31 + installationPath.hashCode()
        result = result * 31 + installationVersion.hashCode()
        result = result * 31 + displayName.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The is-check also returns false for null, before any field is compared.
        if (other !is VisualStudio2017Instance) return false

        if (instanceId != other.instanceId) return false
        if (installationPath != other.installationPath) return false
        if (installationVersion != other.installationVersion) return false
        if (displayName != other.displayName) return false

        return true
    }

    companion object {
        private val strings: Array<String>

        init {
            val list = ArrayList<String>()
            // The first block starts with an 11-char entry and uses seed 35; the second starts
            // with a 36-char entry and uses seed 96. Its entries follow the first block's in the
            // table.
            decodeAll("", 11, 35, list)
            decodeAll("", 36, 96, list)
            strings = list.toTypedArray()
        }

        // Each stored block holds masked strings; every string after the first is preceded by its length.
        private fun decodeAll(block: String, firstLength: Int, seed: Int, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                into.add(decode(seed, unmask(block.substring(start, start + length))))
                start += length
                if (start >= block.length) break
                length = block[start].code
                start++
            }
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only single-char pieces are xored with 3 here; longer pieces stay as they are.
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 5
                    1 -> 105
                    2 -> 1
                    3 -> 67
                    4 -> 65
                    5 -> 40
                    else -> 3
                }
                // With seed 35, index 0 uses 35 xor 5 = 38 as its key, and index 1 uses 35 xor 105
                // = 74.
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
