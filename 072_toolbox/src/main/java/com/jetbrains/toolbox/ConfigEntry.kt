/*
 * Wraps a source object and an override map, and reads a title, a description and a list of paths
 * through keys taken from a private string table that is built once when the companion
 * initializes. Every property reads from the source again on each access, and nothing is cached.
 * withOverrides returns a new entry that shares the same source and adds one pair, and this entry
 * stays unchanged. resolvePaths puts the home directory's canonical path and the given prefix into
 * each listed string.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ConfigEntry(
    private val source: fR,
    val overrides: Map<String, String>
) {

    val title: String
        get() {
            return getStringSafe(source.a(strings[8]), "")
        }

    fun withOverrides(override: Pair<String, String>): ConfigEntry {
        // Map.plus returns a new map, so this entry's overrides stay as they were. If the pair's
        // key already exists, its value is replaced only in the copy.
        return ConfigEntry(
            source,
            overrides.plus(override)
        )
    }

    fun resolvePaths(prefix: String): List<String> {
        return toArray(source.a(strings[3])).map {
            // The two replacements run in order with the home directory first, so the home path is
            // itself scanned for the prefix marker. getHomeDir is queried once for each element.
            getString(it).replace(strings[7], AppDirs.getHomeDir().canonicalPath)
                .replace(strings[6], prefix)
        }
    }

    val description: String
        get() {
            // Reads a nested value: the key at index 5 selects an inner object, and index 9 is
            // read from that object.
            return getString(toObject(source.a(strings[5])).a(strings[9]))
        }

    private companion object {
        @JvmStatic
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two encoded blocks of length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(11)
            var count = 0
            val blocks = arrayOf("", "")
            val firstLengths = charArrayOf('\u0007', '\u001c')
            val keys = intArrayOf(67, 98)
            for (block in blocks.indices) {
                val data = blocks[block]
                var length = firstLengths[block].code
                var index = 0
                while (true) {
                    // Each chunk is length chars long starting at index. The char after a chunk
                    // gives the next chunk's length, so chunks and length markers alternate.
                    result[count++] = decode(keys[block], prepare(data.substring(index, index + length)))
                    index += length
                    if (index >= data.length) break
                    length = data[index].code
                    index++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks get this extra XOR before decode.
                chars[0] = (chars[0].code xor 0x6d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 chars and is combined with the block's key, so the same
                // char decodes differently by block and by position.
                val mask = when (index % 7) {
                    0 -> 47
                    1 -> 71
                    2 -> 21
                    3 -> 16
                    4 -> 6
                    5 -> 65
                    else -> 109
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

}
