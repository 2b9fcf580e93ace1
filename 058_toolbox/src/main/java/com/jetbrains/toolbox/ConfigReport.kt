/*
 * Builds a table of platform properties keyed by strings decoded once per class. It either passes
 * that table to PropertyValidator to check a product bundle or walks it entry by entry. The
 * companion decodes its array before any instance exists, so the settings initializer can index
 * it.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

class ConfigReport {
    /**
     * mapOf keeps declaration order, and dumpEntries follows that order; missing version parts
     * fall back to an empty value through getOrNull.
     */
    private val settings: Map<String, Comparable<*>> = mapOf(
        strings[9] to PlatformInfo.systemName,
        strings[8] to PlatformInfo.arch,
        strings[0] to (PlatformInfo.versions.parts.getOrNull(0) ?: ""),
        strings[5] to (PlatformInfo.versions.parts.getOrNull(1) ?: ""),
        strings[4] to (PlatformInfo.versions.parts.getOrNull(2) ?: ""),
        strings[7] to PlatformInfo.versions,
        strings[3] to PlatformInfo.edition,
        strings[6] to PlatformInfo.buildInfo
    )

    fun keysOf(entry: ProductEntry): List<String> {
        // A fresh PropertyValidator is built over the same settings on every call, and its result
        // is returned unchanged.
        val snapshot = PropertyValidator(settings).validate(entry.bundle)
        return snapshot
    }

    fun dumpEntries() {
        for (pair in settings) {
            // Each entry becomes key, strings[1] and value joined into one string for W7.i.b.
            W7.i.b("${pair.key}${strings[1]}${pair.value}")
        }
    }

    companion object {
        private val strings = decodeStrings()

        // Strings are kept encoded and decoded once when the class is loaded.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(10)
            var count = 0
            // decodeChunk returns the next free slot, so the second chunk fills the array right
            // after the first.
            count = decodeChunk("", '\u0010', 37, result, count)
            decodeChunk("", '\t', 102, result, count)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Each chunk holds length-prefixed segments; the first segment's length is passed separately.
        private fun decodeChunk(data: String, firstLength: Char, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength.code
            var index = 0
            while (true) {
                into[count++] = decode(key, data.substring(index, index + length))
                index += length
                if (index >= data.length) return count
                length = data[index].code
                index++
            }
        }

        /**
         * A one-char segment first gets an extra XOR with 0x2b; then char i is XORed with key xor
         * a mask picked by i % 7, e.g. key 37 at i = 0 gives 37 xor 84 = 113, and i = 7 reuses
         * that mask.
         */
        private fun decode(key: Int, segment: String): String {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2b).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 84
                    1 -> 26
                    2 -> 41
                    3 -> 36
                    4 -> 82
                    5 -> 5
                    else -> 43
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
