/*
 * Checks a file on disk against the expected size and digest values held by an ItemSource. The
 * public functions either wrap ProductEntry, ProductConfig or raw node values in ItemSource
 * implementations, or forward to the private checks. Every message text and field key used here
 * comes from the texts table, which is built when the object is initialised.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

import org.tinylog.a.W7

object ArchiveUtils {

    // Encoded message and key table, unpacked once when the object is initialised.
    private val texts: Array<String> = unpackTexts()

    fun fromArchiveFile(file: ProductEntry): ItemSource {
        return ArchiveFileSource(file)
    }

    fun fromArchiveInfo(info: ProductConfig): ItemSource {
        return ArchiveInfoSource(info)
    }

    fun wrapEntries(config: fR): ZipEntrySource {
        return ZipEntrySource(config)
    }

    fun readDigestEntries(json: fR): List<NamedValue> {
        return parseDigestEntries(json)
    }

    fun verifySize(source: ItemSource, file: File) {
        checkSize(source, file)
    }

    fun verifyDigests(source: ItemSource, file: File) {
        checkAllDigests(source, file)
    }

    private fun checkDigest(file: File, digest: MessageDigest, expectedDigest: String) {
        val actualDigest = computeDigest(file, digest)
        // The comparison ignores case, so an expected hex digest matches whichever letter case it
        // is written in.
        if (!expectedDigest.equals(actualDigest, ignoreCase = true)) {
            fail("${texts[0]}$file${texts[3]}$expectedDigest${texts[5]}$actualDigest")
        }
        W7.b("${texts[7]}$file${texts[13]}$expectedDigest${texts[18]}$actualDigest")
    }

    private fun checkAllDigests(source: ItemSource, file: File) {
        var verified = false
        source.items.forEach { item ->
            val digest = when (item.algorithm) {
                texts[10] -> {
                    MessageDigest.getInstance(texts[9])
                }
                texts[17] -> {
                    MessageDigest.getInstance(texts[15])
                }
                else -> null
            }

            if (digest == null) {
                W7.c("${texts[2]}${item.algorithm}${texts[14]}")
            } else {
                checkDigest(file, digest, item.value)
                verified = true
            }
        }
        // Entries with unrecognised algorithms are skipped. A source that holds only such entries,
        // or no entries at all, therefore reaches fail here.
        if (!verified) {
            fail(texts[12])
        }
    }

    private fun checkSize(source: ItemSource, file: File) {
        // The source's timestamp value is used as the expected byte count for the file.
        val expectedSize = source.timestamp
        val actualSize = file.length()
        if (actualSize != expectedSize) {
            fail("${texts[20]}$expectedSize${texts[8]}$actualSize")
        }
    }

    private fun parseDigestEntries(json: fR): List<NamedValue> {
        // A missing entry list yields an empty list, which checkAllDigests then reports through
        // fail.
        val entries = json.a(texts[6]) ?: return emptyList()
        return entries.map {
            val algorithm = JsonHelper.getStringOr(it.a(texts[16]))
            val checksum = JsonHelper.getStringOr(it.a(texts[4]))
            NamedValue(algorithm, checksum)
        }
    }

    /// Computes file checksum of the given `file` using the given `digest`.
    private fun computeDigest(file: File, digest: MessageDigest): String {
        if (!file.isFile) {
            fail("${texts[19]}$file")
        }

        // The file is read in 1 MiB chunks, so large archives are hashed without being loaded
        // whole. The stream's read returns -1 at end of stream, which ends the loop.
        val buffer = ByteArray(1024 * 1024)
        FileInputStream(file).use {
            while (true) {
                val read = it.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return FileCopier.bytesToHex(digest.digest())
    }

    // Splits the packed segments into length-prefixed chunks and decodes each of them.
    @Suppress("UNCHECKED_CAST")
    private fun unpackTexts(): Array<String> {
        val table = arrayOfNulls<String>(21)
        var index = 0
        // Both segments write into one table through a shared index, so the chunks of the second
        // segment follow those of the first. The first chunk length of each segment is given here.
        // After each chunk, the next char's code gives the length of the chunk that follows. For
        // example, with a first length of 19, chars 0 to 18 form one text, char 19 holds a length
        // n, and chars 20 to 19+n form the next text.
        for ((packed, firstLength, key) in listOf(Triple("", 19, 12), Triple("", 21, 41))) {
            var start = 0
            var length = firstLength
            while (true) {
                table[index++] = decode(key, packed.substring(start, start + length))
                start += length
                if (start >= packed.length) break
                length = packed[start].code
                start++
            }
        }
        return table as Array<String>
    }

    private fun decode(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x4e).toChar()
        val mask = intArrayOf(25, 95, 101, 9, 73, 85, 78)
        for (i in chars.indices) {
            chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
        }
        return String(chars).intern()
    }
}
