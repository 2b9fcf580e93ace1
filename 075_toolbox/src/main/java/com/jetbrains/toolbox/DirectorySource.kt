/*
 * Adapts a ProductInfo4 directory bundle to BundleSource. entries() passes the bundle through
 * withHashedKey, decodeChars(tag) and toObjectOrEmpty, then gives the result to
 * ChecksumUtils.readEntries. size returns the bundle's getTimestamp() value.
 */
package com.jetbrains.toolbox

/**
 * Provides checksum information for a directory-based bundle.
 */
internal class DirectorySource(private val bundle: ProductInfo4) : BundleSource {
    companion object {
        /**
         * Decoded once when the companion is initialised and then reused as the lookup key on
         * every entries() call.
         */
        private val tag: String = xorDecode("", 21)

        private fun toXorChars(str: String): CharArray {
            val xor_chars = str.toCharArray()
            if (xor_chars.size < 2) {
                xor_chars[0] = (xor_chars[0].code xor 71).toChar()
            }
            return xor_chars
        }

        private fun xorDecode(encoded_str: String, xor_key: Int): String {
            val xor_x = intArrayOf(57, 45, 118, 14, 14, 94, 71)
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
        // The bundle is read and parsed again on each call, so hasCommonEntry builds new lists for
        // both bundles every time.
        return ChecksumUtils.readEntries(this.bundle.withHashedKey().decodeChars(tag).toObjectOrEmpty())
    }

    override val size: Long
        get() = bundle.getTimestamp()
}
