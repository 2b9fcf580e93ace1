/*
 * For each project in a fixed list, looks up an instant stored under the project's name and, when
 * that instant is earlier than the project's updatedAt, sets a false value on the settings node
 * for that name. Projects whose names are absent from the map are skipped. The setting key comes
 * from a two-entry table the companion decodes once at class load.
 */
package com.jetbrains.toolbox

import java.time.Instant

internal class ExpiryChecker(private val items: List<ProjectInfo>, private val expiryTimes: Map<String, Instant>) : (Settings) -> Unit {
    override fun invoke(settings: Settings) {
        for (project in items) {
            val name = project.name
            // Names missing from the map are never touched.
            if (expiryTimes.containsKey(name)) {
                // A null entry falls back to Instant.MAX, which no updatedAt can exceed, so that
                // project is also left unchanged.
                val instant = expiryTimes[name] ?: Instant.MAX
                // Strictly earlier only; e.g. stored 10:00 and updated 10:05 gives a negative
                // result and the flag is cleared, while equal instants leave it as is.
                if (instant.compareTo(project.updatedAt) < 0) {
                    settings.setNodeValue(name, strings[1], false)
                }
            }
        }
    }

    companion object {
        private val strings: Array<String>

        // Splits the packed data into length-prefixed chunks and decodes each one
        init {
            val decoded = Array(2) { "" }
            var count = 0
            val packed = ""
            val packedLength = packed.length
            // The first chunk is two chars long; each later length is read from the char right
            // after the previous chunk.
            var chunkLength = 2
            var offset = -1
            while (true) {
                offset += 1
                val value = decodeString(118, toXorChars(packed.substring(offset, offset + chunkLength)))
                decoded[count++] = value
                offset += chunkLength
                if (offset >= packedLength) break
                chunkLength = packed[offset].toInt()
            }
            strings = decoded
        }

        // XORs each char with the key and a seven-entry repeating mask
        private fun decodeString(key: Int, chars: CharArray): String {
            val size = chars.size
            var index = 0
            while (index < size) {
                val mask = (when (index % 7) {
                    0 -> 85
                    1 -> 47
                    2 -> 52
                    3 -> 49
                    4 -> 25
                    5 -> 42
                    else -> 69
                })
                // Entry 0 gives 118 xor 85 = 35 as the effective XOR for indexes 0, 7, 14 and so
                // on.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
                index += 1
            }
            return String(chars).intern()
        }

        // Single-character strings get an extra XOR on their only char
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x45).toChar()
            }
            return chars
        }
    }
}
