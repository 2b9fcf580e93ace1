/*
 * Collects a fixed set of platform facts from PlatformInfo2 into a map once per instance, then
 * either checks a product's metadata against that map or passes each entry to W7.i.b. The keys are
 * slots of a string table that the companion decodes once, in two XOR passes over length-prefixed
 * chunks.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

class SettingsSnapshot {
    /**
     * mapOf keeps insertion order, so logSettings walks the entries in this listed order. The home
     * path is split into its first three components, and a path with fewer components gets "" in
     * the missing entries instead of failing.
     */
    private val settings: Map<String, Comparable<*>> = mapOf(
        strings[9] to PlatformInfo2.getDataDirName(),
        strings[4] to PlatformInfo2.getOsName(),
        strings[6] to (PlatformInfo2.getHomePath().components.getOrNull(0) ?: ""),
        strings[0] to (PlatformInfo2.getHomePath().components.getOrNull(1) ?: ""),
        strings[7] to (PlatformInfo2.getHomePath().components.getOrNull(2) ?: ""),
        strings[3] to PlatformInfo2.getHomePath(),
        strings[2] to PlatformInfo2.getBaseDir(),
        strings[8] to PlatformInfo2.getLibcVersion()
    )

    fun selectSettings(productInfo: ProductInfo2): List<String> {
        // The result is whatever findErrors reports when it checks the product's metadata node
        // against this map. It is not a subset of the settings.
        return PropertyValidator(settings).findErrors(productInfo.getMetaNode())
    }

    fun logSettings() {
        val buffer = InstalledApp.buffer
        for (entry in settings) {
            // Each line passed on is the key, then the text in strings[5], then the value.
            W7.i.b(entry.key + strings[5] + entry.value)
            // buffer is read once before the loop, and when it is null the loop stops after the
            // first entry.
            if (buffer == null) {
                break
            }
        }
    }

    private companion object {
        // Decodes the string table in two passes, each a run of length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            // Both passes write into these ten slots in turn, so the chunks together must yield no
            // more than ten strings or the indexed write throws.
            val resultStrings = Array<String>(10) { "" }
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 16
            var offset = -1
            var key = 4
            var secondPass = false
            while (true) {
                offset++
                resultStrings[count++] = decodeChunk(key, prepareChunk(source.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = source[offset].code
                    continue
                }
                if (secondPass) {
                    break
                }
                source = ""
                length = source.length
                // The second pass starts with a five-character chunk and its own key. Later
                // lengths again come from the source text.
                chunkLength = 5
                offset = -1
                key = 79
                secondPass = true
            }
            return resultStrings
        }

        private fun prepareChunk(value: String): CharArray {
            val chars = value.toCharArray()
            // Only single-character chunks get this extra XOR with 0x1f.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1f).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Position 7 wraps back to mask 0x77, because 7 % 7 is 0.
                val mask = when (index % 7) {
                    0 -> 0x77
                    1 -> 15
                    2 -> 45
                    3 -> 48
                    4 -> 54
                    5 -> 80
                    else -> 31
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private val strings: Array<String> = decodeStrings()
    }
}
