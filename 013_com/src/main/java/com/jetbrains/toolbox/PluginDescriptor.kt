/*
 * Wraps one descriptor object and exposes its title, revision and active flag as properties. The
 * properties read their fields on each access instead of caching them, looking up keys from a
 * four-entry table that is decoded once when the companion is first used.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class PluginDescriptor(private val descriptor: Zga) {
    val title: String
        get() = getStringOrDefault(descriptor.Zc(strings[0]))

    val revision: String
        get() = getStringOrDefault(descriptor.Zc(strings[2]))

    /**
     * A missing or unreadable flag is treated as active, because true is passed as the default.
     */
    val isActive: Boolean
        get() = getBoolean(descriptor.Zc(strings[1]), true)

    private companion object {
        // Decodes the string table from its two encoded sources
        private val strings: Array<String> = run {
            val ss = Array(4) { "" }
            var index = 0
            var source = ""
            var sourceLength = source.length
            var chunkLength = '\t'.code
            var key = 47
            var offset = -1
            var lastSource = false
            while (true) {
                // Steps over the length character before each chunk, or moves from -1 to 0 at the
                // start of a source.
                offset++
                ss[index++] = decode(key, unmask(source.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < sourceLength) {
                    // The character after a chunk gives the length of the next chunk.
                    chunkLength = source[offset].code
                    continue
                }
                // The loop ends once the second source is used up; the four slots of ss limit the
                // total to four chunks.
                if (lastSource) break
                lastSource = true
                source = ""
                sourceLength = source.length
                // The second source starts with its own first chunk length and key.
                chunkLength = '\u0018'.code
                key = 62
                offset = -1
            }
            ss
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray(); if (chars.size < 2) chars[0] = (chars[0].code xor 0x7d).toChar(); return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) chars[i] = (chars[i].code xor (key xor when (i % 7) {
                // Each character is XORed with the key mixed with a constant chosen by its
                // position modulo 7.
                0 -> 6; 1 -> 100; 2 -> 91; 3 -> 1; 4 -> 75; 5 -> 120; else -> 125
            })).toChar()
            return String(chars).intern()
        }
    }
}
