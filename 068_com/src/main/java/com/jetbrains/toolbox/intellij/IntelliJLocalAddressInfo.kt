/*
 * Holds a base URL and token pair whose toString joins both with fixed text pieces read from a
 * companion string table. The table is built once, when the companion is first used: unpack splits
 * each blob into length-prefixed chunks, prepare adjusts single-character chunks, and decode turns
 * each chunk into an interned string.
 */
package com.jetbrains.toolbox.intellij

data class IntelliJLocalAddressInfo(
        val baseUrl: String,
        val token: String
) {
    override fun toString() = "${strings[2]}${this.baseUrl}${strings[3]}${this.token}"
    
    companion object {
        private val strings: kotlin.Array<String> = run { 
                val out = arrayOfNulls<String>(6)
                // The count returned by the first pass is the next free slot, so the second pass
                // appends after it instead of overwriting.
                val count = unpack("", 7, 74, out, 0)
                unpack("", 5, 86, out, count)
                @Suppress("UNCHECKED_CAST")
                out as kotlin.Array<String>
        }

        // Each encoded blob holds length-prefixed chunks; returns the next free slot in out.
        private fun unpack(blob: String, firstLength: Int, key: Int, out: kotlin.Array<String?>, start: Int): Int {
                var count = start
                var length = firstLength
                var index = -1
                while (true) {
                        index++
                        out[count++] = decode(key, prepare(blob.substring(index, index + length)))
                        index += length
                        if (index >= blob.length) {
                                return count
                        }
                        // After a chunk, the character at index gives the length of the next
                        // chunk; the loop index is pre-incremented to skip past it.
                        length = blob[index].code
                }
        }

        private fun prepare(s: String): CharArray {
                val chars = s.toCharArray()
                // Only one-character chunks get this extra xor with 0x65 before decoding.
                if (chars.size < 2) {
                        chars[0] = (chars[0].code xor 0x65).toChar()
                }
                return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
                for (i in chars.indices) {
                        // The mask cycles with period 7 and is combined with the key, e.g. i = 8
                        // gives 8 % 7 = 1, mask 68, and key 74 xor 68 = 14.
                        val mask = when (i % 7) {
                                0 -> 41
                                1 -> 68
                                2 -> 72
                                3 -> 2
                                4 -> 82
                                5 -> 86
                                else -> 101
                        }
                        chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
        }
    }
}
