/*
 * Supplies a ContentSource backed by an EntryPath: the expected size is the archive's own size,
 * and the checksum entries come from Checksums.readEntries applied to what is read from a copy of
 * the archive under the name held in ENTRY_NAME. Both properties are recomputed on every access.
 */
package com.jetbrains.toolbox

class ArchiveContentSource(private val archive: EntryPath) : ContentSource {
    override val entries: List<AlgorithmValue>
        get() = Checksums.readEntries(toObject(archive.copy().toCharBuffer(ENTRY_NAME)))

    override val size: Long
        get() = archive.size

    companion object {
        // Entry name is stored encoded and decoded on class initialisation
        private val ENTRY_NAME = decrypt(105, decodeChars(""))

        private fun decodeChars(str: String): CharArray {
            val chars = str.toCharArray()
            // Only a one-character input has its single char XORed with 0x43; longer inputs are
            // returned unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        private fun decrypt(n: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 99
                    1 -> 100
                    2 -> 98
                    3 -> 75
                    4 -> 64
                    5 -> 64
                    else -> 67
                }
                // Each char is XORed with n combined with a mask picked by index modulo 7, so
                // indices 0 and 7 share mask 99; running the same loop again with the same n
                // restores the input.
                chars[i] = (chars[i].code xor (n xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
