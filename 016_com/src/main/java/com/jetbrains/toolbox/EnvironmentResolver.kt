/*
 * Reads settings from a wrapped config object, using keys from a string table that the companion
 * decodes once. resolveEntries turns a config array into strings with two placeholder tokens
 * expanded. The two properties re-read the config on every access. withOverrides never changes
 * this object; it returns a new resolver that shares the same config.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class EnvironmentResolver(private val config: fR, val overrides: Map<String, String>) {
    /**
     * Adding a pair to a map gives a new map, and if the key is already there the new value wins.
     */
    fun withOverrides(entry: Pair<String, String>): EnvironmentResolver = EnvironmentResolver(config, overrides + entry)
    fun resolveEntries(parentDirectory: String) = config.a(strings[2]).asArrayOrNew()
        .map {
            // The home path is put in first, so a second token that appears inside that path is
            // then replaced by parentDirectory as well.
            it.asString().replace(strings[8], ToolboxHome.directory().canonicalPath)
                .replace(strings[6], parentDirectory)
        }

    val baseDirectory get() = config.a(strings[10]).asStringOrDefault("")
    val productCode get() = config.a(strings[3]).asObjectOrNew().a(strings[4]).asString()

    private companion object {
        // Encoded string table, built from two length-prefixed segments
        private val strings: Array<String> = ArrayList<String>(11).also {
            decodeSegment("", 30, 18, it)
            decodeSegment("", 7, 14, it)
        }.toTypedArray()

        // Walks length-prefixed chunks: the first length is passed in, and after each chunk the
        // code of the next char gives the length of the chunk that follows.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var index = 0
            var length = firstLength
            while (true) {
                out.add(decode(key, prepare(data.substring(index, index + length))))
                index += length
                if (index >= data.length) return
                length = data[index].toInt()
                index++
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x3d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 37
                    1 -> 31
                    2 -> 111
                    3 -> 115
                    4 -> 12
                    5 -> 19
                    else -> 61
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
