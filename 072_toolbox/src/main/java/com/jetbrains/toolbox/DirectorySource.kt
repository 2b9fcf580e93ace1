/*
 * Supplies expected checksums and size from an Artifact. Entries come from the node returned by
 * copyNode: the child found under a companion-decoded key is turned into an object by asObject and
 * parsed by Checksums.listEntries. The size comes directly from the artifact's getSize.
 */
package com.jetbrains.toolbox

class DirectorySource(private val directory: Artifact) : EntrySource {

    override fun listEntries(): List<KeyValuePair> {
        val buildNode = directory.copyNode()
        val entriesNode = buildNode.a(key)
        val entriesObject = asObject(entriesNode)
        return Checksums.listEntries(entriesObject)
    }

    override fun readSize(): Long {
        return directory.getSize()
    }

    companion object {
        /**
         * The key is decoded once, when the companion is initialized. It uses key 9 and its own
         * mask table, so it differs from the decoding in ArchiveSource and Checksums.
         */
        private val key = decodeChars(9, prepareChars(""))

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        /**
         * The mask is chosen by index modulo 7. For example, with key 9, index 0 is XORed with 9
         * xor 85 = 92 and index 7 takes the same mask. The result is interned.
         */
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 85
                    1 -> 103
                    2 -> 69
                    3 -> 127
                    4 -> 81
                    5 -> 92
                    else -> 70
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
