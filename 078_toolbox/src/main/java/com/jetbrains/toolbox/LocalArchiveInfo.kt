/*
 * Presents a local item as a ContentKey, read afresh on every access. The size comes straight from
 * the item. The digest list comes from a node in the item's settings, which
 * PackageChecksums.readEntries parses.
 */
package com.jetbrains.toolbox

class LocalArchiveInfo internal constructor(private val archive: Item): ContentKey {
    /**
     * Nothing is cached, so a change to the item's settings shows up on the next read.
     */
    override val entries: List<CipherSpec>
        get() = PackageChecksums.readEntries(ItemUtils.toObject(archive.getSettingsNode().a(entriesPath)))
    override val size: Long
        get() {
            return archive.sizeBytes
        }

    companion object {
        // Path is kept encoded and decoded when the class loads
        private val entriesPath = decodeString(95, unmaskShort(""))

        private fun unmaskShort(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5d).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a salt that repeats every seven positions, so
         * running the same call again restores the input.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 32
                    1 -> 34
                    2 -> 124
                    3 -> 19
                    4 -> 12
                    5 -> 53
                    else -> 93
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
