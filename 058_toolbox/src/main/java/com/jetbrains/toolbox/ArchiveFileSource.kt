/*
 * Supplies the digest entries and the expected size of a ProductEntry as an ItemSource, so
 * ArchiveUtils can check a file on disk against them.
 */
package com.jetbrains.toolbox

class ArchiveFileSource(private val file: ProductEntry) : ItemSource {

    override val items: List<NamedValue>
        get() {
            // The value taken from the entry's node with lookupKey is cast by
            // JsonHelper.castObject and then parsed into algorithm and checksum pairs.
            return ArchiveUtils.readDigestEntries(JsonHelper.castObject(file.getNode().a(lookupKey)))
        }

    override val timestamp: Long
        get() = file.size

    private companion object {
        private val lookupKey = decode(32, "")

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x70).toChar()
            val mask = intArrayOf(89, 8, 109, 5, 6, 125, 112)
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
