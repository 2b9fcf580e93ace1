package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

/**
 * Verifies archive files against their expected size and checksums.
 */
object BundleVerifier {
    /**
     * Verifies size and digests of the [archive] against [reference].
     */
    fun verify(reference: BundleSource, archive: File) {
        ChecksumUtils.checkSize(reference, archive)
        ChecksumUtils.checkDigests(reference, archive)
    }

    /**
     * Verifies an [archive] described by the [manifest] node.
     */
    fun verify(manifest: fR, archive: File) {
        verify(ChecksumUtils.manifestSource(manifest), archive)
    }

    /**
     * Returns true when both bundle directories expose at least one checksum
     * entry that is identical between them.
     */
    fun hasCommonEntry(one: ProductInfo4, other: ProductInfo4): Boolean {
        val bc = Installation.getState()
        val tEntries = ChecksumUtils.forDirectory(one).entries()
        val oEntries = ChecksumUtils.forDirectory(other).entries()
        var b = bc
        for (entry in tEntries) {
            for (candidate in oEntries) {
                if (entry == candidate) {
                    return true
                }
                if (b == null) {
                    break
                }
            }
            if (b == null) {
                break
            }
        }
        return false
    }

    private val messages: Array<String>

    // Decodes the string table: chunks of the first string use key 37, chunks of the second key 3.
    private fun decodeMessages(): Array<String> {
        val result = Array(4) { "" }
        var result_count = 0
        var encoded_str = ""
        var xor_length = encoded_str.length
        var xor_value = '\u0004'
        var k = -1
        var xor_key = 37
        var second = false
        while (true) {
            k++
            result[result_count++] = xorDecode(encoded_str.substring(k, k + xor_value.code), xor_key)
            k += xor_value.code
            if (k < xor_length) {
                xor_value = encoded_str[k]
                continue
            }
            if (second) break
            encoded_str = ""
            xor_length = encoded_str.length
            xor_value = '\u000e'
            k = -1
            xor_key = 3
            second = true
        }
        return result
    }

    private fun toXorChars(str: String): CharArray {
        val xor_chars = str.toCharArray()
        if (xor_chars.size < 2) {
            xor_chars[0] = (xor_chars[0].code xor 2).toChar()
        }
        return xor_chars
    }

    private fun xorDecode(encoded_str: String, xor_key: Int): String {
        val xor_x = intArrayOf(93, 79, 55, 39, 77, 28, 2)
        val xor_chars = toXorChars(encoded_str)
        for (xorIter in xor_chars.indices) {
            val xor_result = xor_chars[xorIter]
            val xor_num = xor_key.xor(xor_x[xorIter % 7])
            xor_chars[xorIter] = xor_result.code.xor(xor_num).toChar()
        }
        return String(xor_chars).intern()
    }

    init {
        messages = decodeMessages()
    }
}
