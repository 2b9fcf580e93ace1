/*
 * Presents a remote entry as a ContentKey, with both properties computed anew on each access. The
 * digest list is parsed from the entry by PackageChecksums.readEntries. The size is read from a
 * field whose key is decoded once, when the class loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class RemoteArchiveInfo internal constructor(private val entry: fR): ContentKey {
    override public val entries: List<CipherSpec>
        get() = PackageChecksums.readEntries(entry)

    override public val size: Long
        get() {
            // The 0 is the fallback handed to ItemUtils.getLong. A size of 0 passes verifySize
            // only for a file whose length() is 0.
            return ItemUtils.getLong(entry.a(sizeKey), 0)
        }

    companion object {
        // Key is kept encoded and decoded when the class loads
        private val sizeKey = decodeString(1, unmaskShort(""))

        private fun unmaskShort(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4d).toChar()
            }
            return chars
        }

        /**
         * Characters are XORed with key XOR a salt that repeats every seven positions; the same
         * call reverses the change.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 93
                    1 -> 118
                    2 -> 105
                    3 -> 65
                    4 -> 121
                    5 -> 75
                    else -> 77
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
