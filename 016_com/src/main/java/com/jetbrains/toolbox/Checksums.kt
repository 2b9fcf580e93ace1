/*
 * Checks a file on disk against a ContentSource. verifySize compares the declared size with
 * File.length. verifyDigestsPublic walks the source's AlgorithmValue entries, picks a
 * MessageDigest for recognised algorithm names, hashes the file in 1 MiB chunks and compares the
 * hex result, ignoring case, with the expected value. Mismatches and unusable paths go to
 * ErrorUtils.throwAllWithMessage, while results and unrecognised algorithms are logged. The object
 * also builds ContentSource instances and parses entry lists out of config nodes, taking all
 * message text and key names from stringTable.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.tinylog.a.W8

object Checksums {
    // String constants are stored encoded and decoded once when the object is initialised
    private val stringTable: Array<String> = run {
        val table = Array(21) { "" }
        var count = 0
        var data = ""
        var length = data.length
        var chunkLength = 3
        var pos = -1
        var key = 28
        var secondPart = false
        while (true) {
            pos++
            table[count++] = decrypt(key, decodeChars(data.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < length) {
                chunkLength = data[pos].code
                continue
            }
            if (secondPart) break
            data = ""
            length = data.length
            chunkLength = 9
            pos = -1
            key = 69
            secondPart = true
        }
        table
    }

    fun createSource(r: fR) = openSource(r)

    private fun openSource(r: fR) = FileContentSource(r)

    fun fromArchive(archive: EntryPath): ContentSource = ArchiveContentSource(archive)

    fun fromResource(name: AppSettingsKeys): ContentSource = ResourceContentSource(name)

    /**
     * The sizes must match exactly: a declared 1048576 against a length of 1048575 is reported.
     * File.length gives 0 for a missing file, so a missing file passes only when the declared size
     * is 0.
     */
    private fun checkSize(source: ContentSource, file: File) {
        val expectedSize = source.size
        val actualSize = file.length()

        if (actualSize != expectedSize) ErrorUtils.throwAllWithMessage(stringTable[14] + expectedSize + stringTable[2] + actualSize)
    }

    fun verifySize(source: ContentSource, file: File) {
        checkSize(source, file)
    }

    /**
     * The success log is written after the comparison, so it appears on a mismatch only if
     * throwAllWithMessage returns.
     */
    private fun checkDigest(file: File, digest: MessageDigest?, expect: String) {
        val digestVal = computeDigest(file, digest)

        if (!expect.equals(digestVal, true))
            ErrorUtils.throwAllWithMessage(stringTable[3] + file + stringTable[12] + expect + stringTable[20] + digestVal)
        W8.i.b(stringTable[16] + file + stringTable[6] + expect + stringTable[18] + digestVal)
    }

    private fun verifyDigests(source: ContentSource, file: File) {
        // Records whether any entry was actually hashed. Entries with an unrecognised algorithm
        // leave it false unless getStrings is non-null.
        var ok = false
        val strings = EnvUtils.getStrings()

        for (filter in source.entries) {
            val dg: MessageDigest?
            when (filter.algorithm) {
                // Only two algorithm names are recognised. Any other name yields a null digest and
                // a log message.
                stringTable[17] -> dg = MessageDigest.getInstance(stringTable[11])
                stringTable[5] -> dg = MessageDigest.getInstance(stringTable[7])
                else -> {
                    dg = null
                }
            }
            if (dg == null) {
                W8.i.c(stringTable[9] + filter.algorithm + stringTable[10])
                if (strings != null) {
                    checkDigest(file, dg, filter.value)
                    ok = true
                }
            } else {
                ok = true
                checkDigest(file, dg, filter.value)
            }
            // When getStrings returns non-null, only the first entry is processed.
            if (strings != null) break
        }
        // Also reached when the entry list is empty, because the loop never sets ok.
        if (!ok) ErrorUtils.throwAllWithMessage(stringTable[1])
    }

    fun verifyDigestsPublic(source: ContentSource, file: File) {
        verifyDigests(source, file)
    }

    private fun computeDigest(file: File, digest: MessageDigest?): String {
        val strings = EnvUtils.getStrings()
        if (!file.isFile) ErrorUtils.throwAllWithMessage(stringTable[4] + file)

        // Only the len bytes actually read are fed to the digest. A read result of 0 or less (end
        // of stream) stops the loop.
        val buf = ByteArray(1024 * 1024)

        FileInputStream(file).use { input ->
            while (true) {
                val len = input.read(buf)
                if (len > 0) {
                    digest!!.update(buf, 0, len)
                }
                if (strings != null || len <= 0) break
            }
        }

        // digest() finalises the hash, and bytesToHex turns the bytes into the text that is
        // compared with the expected value.
        val result = digest!!.digest()
        return bytesToHex(result)
    }

    private fun parseEntries(r: fR): List<AlgorithmValue> {
        val strings = EnvUtils.getStrings()
        // A missing list under this key yields an empty list. Each node supplies the algorithm and
        // the value from two further keys.
        val entries = r.a(stringTable[19])?.let {
            val list = ArrayList<AlgorithmValue>()
            for (node in it) {
                list.add(AlgorithmValue(getString(node.a(stringTable[0])), getString(node.a(stringTable[15]))))
                if (strings != null) break
            }
            list
        }
        return entries ?: listOf()
    }

    fun readEntries(r: fR) = parseEntries(r)

    private fun decodeChars(str: String): CharArray {
        val chars = str.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x51).toChar()
        }
        return chars
    }

    private fun decrypt(n: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 105
                1 -> 122
                2 -> 125
                3 -> 112
                4 -> 100
                5 -> 18
                else -> 81
            }
            chars[i] = (chars[i].code xor (n xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
