/*
 * Provides a ContentSource over a config node: the checksum entries are parsed from the node by
 * Checksums.readEntries, and the size is read from the node's value under SIZE_KEY with 0 as the
 * fallback given to getLong.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class FileContentSource(private val file: fR) : ContentSource {
    override val entries: List<AlgorithmValue>
        get() = Checksums.readEntries(file)

    override val size: Long
        get() = getLong(file.a(SIZE_KEY), 0)

    companion object {
        // Key is stored encoded and decoded on class initialisation
        private val SIZE_KEY = decrypt(59, decodeChars(""))

        private fun decodeChars(str: String): CharArray {
            val chars = str.toCharArray()
            // A one-character input is XORed with 0x51; longer ones pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x51).toChar()
            }
            return chars
        }

        private fun decrypt(n: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 12
                    1 -> 103
                    2 -> 108
                    3 -> 90
                    4 -> 7
                    5 -> 51
                    else -> 81
                }
                // Uses a per-index mask cycling every 7 chars combined with key n; the same call
                // with the same n inverts it.
                chars[i] = (chars[i].code xor (n xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
