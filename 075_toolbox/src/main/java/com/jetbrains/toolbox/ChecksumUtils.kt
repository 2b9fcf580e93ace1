/*
 * Checks an archive file against a BundleSource. The file's byte length must equal the source's
 * size. Each checksum entry with one of two recognised algorithm names is recomputed by streaming
 * the file through a new MessageDigest and compared, ignoring case, with the expected value.
 * Entries are read from a manifest node by parseEntries, which both the manifest and directory
 * sources use. A missing file, any mismatch or having no recognised algorithm leads to fail, and a
 * matching digest is logged. All message text, node keys and algorithm names are looked up by
 * index in the messages table, which init builds once before any method can run.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.tinylog.a.W7

/**
 * Size and checksum verification helpers for bundle sources.
 */
object ChecksumUtils {
    /**
     * Holds 21 strings that the methods below use by fixed index for log text, node keys and
     * algorithm names; it is filled by decodeMessages in init.
     */
    private val messages: Array<String>

    /**
     * Returns a bundle source for the given license details.
     */
    fun forArchive(manifest: LicenseDetails): BundleSource {
        return LicenseDetailsSource(manifest)
    }

    /**
     * Returns a bundle source for a directory bundle.
     */
    fun forDirectory(bundle: ProductInfo4): BundleSource {
        return DirectorySource(bundle)
    }

    /**
     * Returns a bundle source backed by a manifest node.
     */
    private fun newManifestSource(manifest: fR): BundleSource {
        return ManifestSource(manifest)
    }

    /**
     * Reads the whole file in 1 MiB chunks and feeds each chunk into digest, then converts the
     * final digest bytes with decodeBytes; each caller passes a fresh MessageDigest, so no state
     * from an earlier file leaks in.
     */
    private fun computeDigest(archive: File, digest: MessageDigest): String {
        val state = Installation.getState()
        // A missing path or a directory is rejected here, before any stream is opened.
        if (!archive.isFile) {
            fail(messages[18] + archive)
        }
        val buffer = ByteArray(1024 * 1024)
        // use closes the stream even when read or update throws.
        FileInputStream(archive).use { `in` ->
            var count: Int
            // read returns -1 at end of file, which ends the loop; count is the number of valid
            // bytes in buffer for this round, e.g. 1048576 for a full chunk and the remainder for
            // the last one.
            while (((`in`.read(buffer).also { count = it }) > 0)) {
                digest.update(buffer, 0, count)
                if (state == null) break
            }
        }
        return decodeBytes(digest.digest())
    }

    private fun checkDigest(archive: File, digest: MessageDigest, expected: String) {
        val computed: String = computeDigest(archive, digest)

        // Validate the digest.
        if (!expected.equals(computed, true)) {
            // equals(..., true) ignores letter case, so an expected value that differs only in
            // case still passes; on a mismatch the message names the file, the expected value and
            // the computed value.
            fail(messages[12] + archive + messages[17] + expected + messages[20] + computed)
        }
        // This is reached only after a match and logs the same three values.
        W7.i.b(messages[19] + archive + messages[3] + expected + messages[1] + computed)
    }

    /**
     * Reads the array under messages[9] and builds one AlgorithmValue from the strings under
     * messages[10] and messages[7] of each element; a missing array gives an empty list, which
     * verifyDigests then fails as having nothing validated.
     */
    private fun parseEntries(info: fR): List<AlgorithmValue> {
        val state = Installation.getState()
        val checks = info.a(messages[9])
        if (checks != null) {
            val results: MutableList<AlgorithmValue> = ArrayList<AlgorithmValue>()
            for (check in checks as Iterable<*>) {
                // Throws ClassCastException if an element of the array is not an fN.
                val props = check as fN
                val value: String? = props.a(messages[10]).getString()
                val path: String? = props.a(messages[7]).getString()
                results.add(AlgorithmValue(value, path))
                if (state == null) break
            }
            return results
        }
        return emptyList()
    }

    private fun verifyDigests(bundle: BundleSource, archive: File) {
        val state = Installation.getState()
        var validated = false

        for (pair in bundle.entries()) {
            // String when branches use exact equality, so an algorithm name with different letter
            // case falls into else and is only logged.
            val digest: MessageDigest? = when (pair.getAlgorithm()) {
                messages[2] -> {
                    MessageDigest.getInstance(messages[15])
                }

                messages[4] -> {
                    MessageDigest.getInstance(messages[13])
                }

                else -> {
                    null
                }
            }

            if (digest != null) {
                // Each entry gets its own MessageDigest instance, so every check starts from an
                // empty state.
                checkDigest(archive, digest, pair.getValue())
                validated = true
            } else {
                W7.i.c(messages[8] + pair.getAlgorithm() + messages[16])
            }
            if (state == null) break
        }


        // Example: with one entry under messages[2] and one unknown entry, the first is checked
        // and validated becomes true; with only the unknown entry, or no entries at all,
        // fail(messages[11]) is reached.
        if (!validated) {
            fail(messages[11])
        }
    }

    /**
     * File.length() returns 0 for a missing file, so a missing archive with a nonzero expected
     * size fails here, and the message shows both numbers.
     */
    private fun checkSizeMatches(bundle: BundleSource, archive: File) {
        val length = bundle.size
        val actual = archive.length()
        if (actual != length) {
            fail(messages[5] + length + messages[0] + actual)
        }
    }

    /**
     * Ensures the byte size of the archive matches the provided reference.
     */
    fun checkSize(bundle: BundleSource, archive: File) {
        checkSizeMatches(bundle, archive)
    }

    /**
     * Verifies every checksum provided by the bundle source.
     */
    fun checkDigests(bundle: BundleSource, archive: File) {
        verifyDigests(bundle, archive)
    }

    /**
     * Constructs a bundle source from a manifest node.
     */
    fun manifestSource(manifest: fR): BundleSource {
        return newManifestSource(manifest)
    }

    /**
     * Parses the checksum entries from a bundle description.
     */
    fun readEntries(info: fR): List<AlgorithmValue> {
        return parseEntries(info)
    }

    /**
     * A one-character input is first XORed with 30 before the keyed pass in xorDecode; a longer
     * input is passed on unchanged.
     */
    private fun toXorChars(str: String): CharArray {
        val xor_chars = str.toCharArray()
        if (xor_chars.size < 2) {
            xor_chars[0] = (xor_chars[0].code xor 30).toChar()
        }
        return xor_chars
    }

    // Decodes the string table: chunks of the first string use key 92, chunks of the second key 121.
    private fun decodeMessages(): Array<String> {
        val result = Array(21) { "" }
        var result_count = 0
        var encoded_str = ""
        var xor_length = encoded_str.length
        var xor_value = '\t'
        var k = -1
        var xor_key = 92
        var second = false
        while (true) {
            // k moves past the length character. The first chunk has no prefix and its length is
            // the initial xor_value (9 for the first string, 21 for the second); each later chunk
            // is preceded by one char whose code is its length.
            k++
            result[result_count++] = xorDecode(encoded_str.substring(k, k + xor_value.code), xor_key)
            k += xor_value.code
            if (k < xor_length) {
                xor_value = encoded_str[k]
                continue
            }
            // Once the first string is used up, the loop switches to the second string and its
            // key, and it stops when the second string is used up too; result_count keeps
            // counting, so the second string's pieces follow the first's in the table.
            if (second) break
            encoded_str = ""
            xor_length = encoded_str.length
            xor_value = '\u0015'
            k = -1
            xor_key = 121
            second = true
        }
        return result
    }

    /**
     * Each char is XORed with xor_key XOR xor_x[i % 7], so the table repeats every seven
     * characters; for example position 8 uses xor_x[1]; intern() returns the pooled instance for
     * equal strings.
     */
    private fun xorDecode(encoded_str: String, xor_key: Int): String {
        val xor_x = intArrayOf(72, 118, 54, 127, 27, 74, 30)
        val xor_chars = toXorChars(encoded_str)
        for (xorIter in xor_chars.indices) {
            val xor_result = xor_chars[xorIter]
            val xor_num = xor_key.xor(xor_x[xorIter % 7])
            xor_chars[xorIter] = xor_result.code.xor(xor_num).toChar()
        }
        return String(xor_chars).intern()
    }

    /**
     * This runs when the object is first initialised, before any method reads messages.
     */
    init {
        messages = decodeMessages()
    }
}
