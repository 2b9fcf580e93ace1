/*
 * Adapts an fR object to EntrySource. Checksum entries are parsed by Checksums.listEntries. The
 * expected size is read from the object under a key that the companion decodes once, then passed
 * to getLongFromInt with 0 as its second argument.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ArchiveSource(private val source: fR) : EntrySource {

    override fun listEntries(): List<KeyValuePair> {
        return Checksums.listEntries(this.source)
    }

    override fun readSize(): Long {
        return getLongFromInt(this.source.a(key), 0)
    }

    companion object {
        private val key = decodeChars(22, prepareChars(""))

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x55).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask chosen by index modulo 7. For example, with
         * key 22, index 8 takes the index-1 mask 126 and is XORed with 22 xor 126 = 104.
         */
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 28
                    1 -> 126
                    2 -> 42
                    3 -> 114
                    4 -> 39
                    5 -> 7
                    else -> 85
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
