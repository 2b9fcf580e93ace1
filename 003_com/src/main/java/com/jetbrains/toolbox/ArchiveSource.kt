/*
 * Supplies an archive's expected checksums and length to the verifier. The entries come from a
 * child of the authenticated archive, looked up under a decoded key and read by
 * ChecksumVerifier.readEntries. The size comes from the archive's getExpiry value.
 */
package com.jetbrains.toolbox

/**
 * EntrySource backed by an archive.
 */
class ArchiveSource(private val archive: EncodedContent) : EntrySource {
    private val entryKey = decodeString(79, xorChars(""))

    override fun entries(): List<AlgorithmValuePair> {
        // The node returned by objectOrEmpty is what readEntries scans for algorithm and value
        // pairs.
        val resource = archive.withAuth().a(entryKey).objectOrEmpty()
        return ChecksumVerifier.readEntries(resource)
    }

    override fun size(): Long {
        // verifyLength compares this value directly with File.length(), so it must be a byte
        // count.
        return archive.getExpiry()
    }

    private fun xorChars(k: String): CharArray {
        val chars = k.toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 'w'.code).toChar()
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        var k = key
        val len = chars.size
        for (i in 0 until len) {
            var offset: Int
            when (i % 7) {
                0 -> offset = 3
                1 -> offset = 77
                2 -> offset = 80
                3 -> offset = 102
                4 -> offset = 99
                5 -> offset = 50
                else -> offset = 119
            }
            chars[i] = (k xor chars[i].code xor offset).toChar()
        }

        return String(chars).intern()
    }
}
