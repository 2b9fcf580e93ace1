/*
 * Holds a name, version, URL and a list of EntryList, with value-based equality and hashing over
 * all four fields. Its companion decodes a private string pool in its init block, and toString
 * uses that pool. The companion also writes the four fields in the fixed order 0 to 3 through
 * `write$Self`; the entries list goes through Gt wrapping ProjectListSerializer.
 */
package com.jetbrains.toolbox.serialization

import c.b.FA
import c.b.b.FL
import c.b.c.Gl
import c.b.d.Gt

@FA
public class ServerEntry(private val name: String, private val version: String, private val url: String, private val entries: List<EntryList>) {

    /**
     * Slots 9, 6, 8 and 2 go in front of name, version, url and entries, in that order.
     */
    public override fun toString(): String = strings[9] + name + strings[6] + version + strings[8] + url + strings[2] + entries + ""

    /**
     * Hashes h1 to h4 combine as ((h1*31+h2)*31+h3)*31+h4. Int overflow wraps silently.
     */
    public override fun hashCode(): Int = ((((name.hashCode() * 31 + version.hashCode()) * 31 + url.hashCode()) * 31 + (entries?.hashCode() ?: 0)))

    /**
     * This checks identity first, then type, then the same four fields used in hashCode, which
     * keeps equal objects' hashes equal.
     */
    public override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is ServerEntry) {
                if (name == other.name && version == other.version && url == other.url && entries == other.entries) return true
            }
            return false
        }
        return true
    }

    public companion object {

        /**
         * Fifteen slots are filled at companion initialization. toString reads slots 2, 6, 8 and
         * 9.
         */
        private val strings = arrayOfNulls<String>(15)

        // Decodes the packed string pool: two sections, each a run of length-prefixed chunks
        init {
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 7
            var offset = -1
            var key = 42
            var secondSection = false
            while (true) {
                offset++
                strings[count++] = decodeChunk(key, prepareChunk(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < packedLength) {
                    // Each chunk's length is the code of the character that follows the previous
                    // chunk.
                    chunkLength = packed[offset].code
                    continue
                }
                if (secondSection) break
                secondSection = true
                packed = ""
                packedLength = packed.length
                chunkLength = 7
                offset = -1
                key = 111
            }
        }

        @JvmStatic
        public fun `write$Self`(self: ServerEntry, output: Gl, serialDesc: FL) {
            output.a(serialDesc, 0, self.name)
            output.a(serialDesc, 1, self.version)
            output.a(serialDesc, 2, self.url)
            output.a(serialDesc, 3, Gt(ProjectListSerializer), self.entries)
        }

        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Single-character chunks are XORed with 0x48 before the keyed pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x48).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 78
                    1 -> 72
                    2 -> 120
                    3 -> 96
                    4 -> 69
                    5 -> 127
                    else -> 72
                }
                // The mask cycles by index modulo 7, combined with the section key.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }
}
