/*
 * Checks a file against an EntrySource and also builds sources from archives, patches and nodes.
 * verifyLength compares the file's length with source.size(). verifyChecksums hashes the file once
 * for each entry whose algorithm is recognised and compares the result with the entry's value.
 * Mismatches go to ErrorReporter.throwWrapped, and successful digests are logged. Every message,
 * node key and algorithm name is read by index from a 21-slot string table that init fills.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Object to verify archive contents.
 */
object ChecksumVerifier {
    /**
     * Filled once in init. Each index is fixed by the order in which blocks are decoded, so
     * reordering the data shifts every lookup below.
     */
    private val strings: Array<String>

    init {
        var strings = Array(21) { "" }
        var stringIndex = 0

        var key = 107
        var data = ""
        var len = data.length
        var i = -1
        var blockSize = 7
        var block = data.substring(++i, i + blockSize)
        var caseIndex = -1

        // Each pass decodes one block. After the first block, every block is preceded by a char
        // whose code is that block's length. The first data set uses key 107 and the else branch.
        // Once it runs out, the loop switches to a second set with key 90, handled by case 0, and
        // breaks when that set ends.
        while (true) {
            val part = decodeString(key, xorChars(block))
            when (caseIndex) {
                0 -> {
                    strings[stringIndex++] = part
                    i += blockSize

                    if (i < len) {
                        blockSize = data[i].code
                        block = data.substring(++i, i + blockSize)
                    } else {
                        break
                    }
                }
                else -> {
                    strings[stringIndex++] = part
                    i += blockSize
                    if (i < len) {
                        blockSize = data[i].code
                        caseIndex = -1
                        key = 107
                        block = data.substring(++i, i + blockSize)
                        continue
                    }

                    key = 90
                    data = ""
                    len = data.length
                    blockSize = 8
                    i = -1
                    block = data.substring(++i, i + blockSize)
                    caseIndex = 0
                    continue
                }
            }
        }

        this.strings = strings
    }

    private fun xorChars(k: String): CharArray {
        val chars = k.toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 'e'.code).toChar()
        return chars
    }

    /**
     * Each char is XORed with the key and with an offset chosen by position mod 7, so index 7
     * reuses index 0's offset. The result is interned so that equal strings share one instance.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        var k = key
        val len = chars.size
        for (i in 0 until len) {
            var offset: Int
            when (i % 7) {
                0 -> offset = 70
                1 -> offset = 10
                2 -> offset = 73
                3 -> offset = 55
                4 -> offset = 57
                5 -> offset = 49
                else -> offset = 101
            }
            chars[i] = (k xor chars[i].code xor offset).toChar()
        }

        return String(chars).intern()
    }

    /**
     * Creates an entry source from archive.
     */
    @JvmStatic
    fun toArchiveSource(archive: EncodedContent): EntrySource {
        return ArchiveSource(archive)
    }

    @JvmStatic
    fun toDirectorySource(patch: Patch): EntrySource {
        return DirectorySource(patch)
    }

    /**
     * Creates an entry source from a metadata node.
     */
    @JvmStatic
    fun resourceSource(node: fR): ResourceSource {
        return wrapResource(node)
    }

    /**
     * Reads the entries listed in the given node.
     */
    @JvmStatic
    fun readEntries(node: fR): List<AlgorithmValuePair> {
        return listEntries(node)
    }

    /**
     * Verifies if entry size matches the file size.
     */
    @JvmStatic
    fun verifyLength(source: EntrySource, file: File) {
        checkLength(source, file)
    }

    /**
     * Verifies that file has correct checksums.
     */
    @JvmStatic
    fun verifyChecksums(source: EntrySource, file: File) {
        checkChecksums(source, file)
    }

    private fun wrapResource(node: fR): ResourceSource {
        return ResourceSource(node)
    }

    private fun computeDigest(file: File, digest: MessageDigest): String {
        // buffer
        val buf = ByteArray(1024 * 1024)

        // A directory or missing path is reported with its name before any stream is opened.
        if (!file.isFile) {
            ErrorReporter.throwWrapped(strings[7] + file)
        }

        FileInputStream(file).use { fis ->
            var r: Int

            // read returns -1 at end of stream. Only the r bytes actually read are fed to the
            // digest.
            while ((fis.read(buf).also { r = it }) > 0) {
                digest.update(buf, 0, r)
            }
        }

        return FileUtils.bytesToString(digest.digest())
    }

    private fun checkDigest(file: File, digest: MessageDigest, s: String) {
        val checkSum = computeDigest(file, digest)
        // The comparison ignores case, so upper- and lower-case expected values both match.
        if (!s.equals(checkSum, ignoreCase = true))
            ErrorReporter.throwWrapped(
                strings[12] + file + strings[11] + s + strings[3] + checkSum
            )
        W7.i.b(strings[17] + file + strings[19] + s + strings[5] + checkSum)
    }

    private fun listEntries(node: fR): List<AlgorithmValuePair> {
        // If the list is absent, the result is empty, and checkChecksums then reports that nothing
        // was checked.
        val value = node.a(strings[2])
        if (value != null) {
            return value.mapTo(ArrayList()) {
                AlgorithmValuePair(
                    it.a(strings[13]).asString(),
                    it.a(strings[14]).asString()
                )
            }
        }

        return emptyList()
    }

    private fun checkChecksums(source: EntrySource, file: File) {
        // Tracks whether at least one entry used a recognised algorithm. Unknown algorithms are
        // only logged, so a source listing only unknown ones fails at the end.
        var checked = false
        for (entry in source.entries()) {
            val digest: MessageDigest?
            digest = when (entry.alg) {
                strings[18] -> MessageDigest.getInstance(strings[0])

                strings[20] -> MessageDigest.getInstance(strings[15])

                else -> {
                    W7.i.c(strings[8] + entry.alg + strings[16])
                    null
                }
            }

            if (digest != null) {
                checkDigest(file, digest, entry.value)
                checked = true
            }
        }

        if (!checked) ErrorReporter.throwWrapped(strings[6])
    }

    private fun checkLength(source: EntrySource, file: File) {
        val expectedLength = source.size()
        val length = file.length()

        if (length != expectedLength)
            ErrorReporter.throwWrapped(
                strings[1] + expectedLength + strings[10] + length
            )
    }
}
