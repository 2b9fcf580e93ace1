/*
 * Adapts a manifest node to BundleSource. Its checksum entries are parsed straight from the node
 * by ChecksumUtils.readEntries, and its expected size is the long stored under sizeKey.
 * ChecksumUtils.manifestSource creates it, and BundleVerifier checks an archive against it.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * Bundle source that reads its checksums and size from a manifest node.
 */
internal class ManifestSource(private val archive: fR) : BundleSource {
    companion object {
        /**
         * Decoded once with key 44 when the companion is initialised and used for every size
         * lookup.
         */
        private val sizeKey: String = xorDecode("", 44)

        /**
         * A one-character input gets an extra XOR with 6 before the keyed pass.
         */
        private fun toXorChars(str: String): CharArray {
            val xor_chars = str.toCharArray()
            if (xor_chars.size < 2) {
                xor_chars[0] = (xor_chars[0].code xor 6).toChar()
            }
            return xor_chars
        }

        private fun xorDecode(encoded_str: String, xor_key: Int): String {
            val xor_x = intArrayOf(69, 67, 125, 38, 83, 71, 6)
            val xor_chars = toXorChars(encoded_str)
            for (xorIter in xor_chars.indices) {
                val xor_result = xor_chars[xorIter]
                val xor_num = xor_key.xor(xor_x[xorIter % 7])
                xor_chars[xorIter] = xor_result.code.xor(xor_num).toChar()
            }
            return String(xor_chars).intern()
        }
    }

    override fun entries(): List<AlgorithmValue> {
        return ChecksumUtils.readEntries(archive)
    }

    /**
     * The node is read again on each access, and checkSizeMatches compares this value with
     * File.length().
     */
    override val size: Long
        get() = archive.a(sizeKey).getLong(0).toLong()
}
