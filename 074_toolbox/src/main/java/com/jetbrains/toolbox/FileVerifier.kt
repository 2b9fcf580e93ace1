/*
 * Compares a file's length with the expected size. It then hashes the file with a digest chosen by
 * each checksum's algorithm name and compares the result to the expected string, ignoring case. A
 * length mismatch, a wrong checksum, a path that is not a regular file, or no usable checksum all
 * end in ErrorReporter.throwWrapped, which never returns. The log and error text comes from a
 * message table that is built when this file's class is initialized, so it is ready before any
 * check runs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FileOperation
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.tinylog.kotlin.Logger

fun verifySize(item: FileOperation, file: File) {
    checkSize(item, file)
}

fun verifyChecksums(item: FileOperation, file: File) {
    checkChecksums(item, file)
}

private fun checkSize(item: FileOperation, file: File) {
    val size = item.getSize()
    val l = file.length()
    // On an exact byte match it returns; otherwise the error message carries both the expected and
    // the actual length.
    if (l == size) return
    ErrorReporter.throwWrapped(messages.get(3) + size + messages.get(6) + l)
}

private fun checkChecksums(item: FileOperation, file: File) {
    val checkChecksumsCondition = BuildFlags.getFlag() != 0
    // ok records that at least one digest was checked. An empty checksum list, or one where every
    // algorithm name is unrecognized, therefore fails after the loop.
    var ok = false
    for (checksum in item.getChecksums()) {
        // Each checksum is a pair of algorithm name and expected value. Only two names map to a
        // digest, and any other name is logged.
        val hashAlgorithm: MessageDigest? = when (checksum.getFirst()) {
            messages.get(13) -> FileCopier.getPrimaryDigest()
            messages.get(9) -> FileCopier.getSecondaryDigest()
            else -> null
        }
        if (hashAlgorithm == null) {
            Logger.b(messages.get(7) + (checksum.getFirst()) + messages.get(10))
            if (checkChecksumsCondition) {
                checkDigest(file, hashAlgorithm!!, checksum.getSecond())
                ok = true
            }
        } else {
            checkDigest(file, hashAlgorithm, checksum.getSecond())
            ok = true
        }
        if (checkChecksumsCondition) break
    }
    if (ok) return
    ErrorReporter.throwWrapped(messages.get(5))
}

private fun checkDigest(file: File, hashAlgorithm: MessageDigest, expectedChecksum: String) {
    val actualChecksum: String = computeDigest(file, hashAlgorithm)
    // A mismatch throws before the info line, so that line is logged only for a file whose digest
    // matched.
    if (!expectedChecksum.equals(actualChecksum, ignoreCase = true)) {
        ErrorReporter.throwWrapped(messages.get(12) + file + messages.get(11) + expectedChecksum + messages.get(0) + actualChecksum)
    }
    Logger.info(messages.get(2) + file + messages.get(1) + expectedChecksum + messages.get(8) + actualChecksum)
}

private fun computeDigest(file: File, hashAlgorithm: MessageDigest): String {
    val checkChecksumsCondition = BuildFlags.getFlag() != 0
    // isFile is false for both directories and missing paths, so both reach the error at the end.
    if (file.isFile) {
        val digest = hashAlgorithm
        val buffer = ByteArray(1048576)
        var n = 0
        FileInputStream(file).use {
            while (true) {
                // The file is read in 1 MiB chunks, and each chunk is fed to the digest. read
                // returns -1 at end of stream, which ends the loop.
                n = it.read(buffer)
                if (n > 0) {
                    digest.update(buffer, 0, n)
                    if (!checkChecksumsCondition) continue
                }
                break
            }
        }
        // digest() finishes the hash and also resets the MessageDigest for its next use.
        return FileCopier.bytesToString(digest.digest())
    }

    ErrorReporter.throwWrapped(messages.get(4) + file)
}

// Message table, decoded from masked literals when the file class is initialized
private val messages: Array<String> = decodeMessages()

/**
 * Fills a 14-slot table from two segments, each unmasked with its own key. The second segment
 * starts at the index where the first one stopped.
 */
private fun decodeMessages(): Array<String> {
    val table = arrayOfNulls<String>(14)
    val index = decodeSegment(table, 0, "", 5, 125)
    decodeSegment(table, index, "", 19, 12)
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

// Each chunk is preceded by its length; the first length is passed in
private fun decodeSegment(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
    var index = start
    var chunkLength = firstLength
    // pos starts at -1 so the increment at the top of the loop lands on the first chunk. Later,
    // that same increment steps past the length character read at the end of the previous pass.
    // The method returns the next free table index.
    var pos = -1
    while (true) {
        pos++
        table[index++] = unmask(key, toChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos >= data.length) return index
        chunkLength = data[pos].code
    }
}

private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Chunks shorter than two characters get an extra XOR with 0x25 on their only character before
    // unmasking.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x25).toChar()
    }
    return chars
}

private fun unmask(key: Int, chars: CharArray): String {
    // Each character is XORed with the key combined with a mask that repeats every seven
    // positions. For example, index 8 gives 8 % 7 = 1, so the mask is 19 and the character is
    // XORed with key xor 19.
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 40
            1 -> 19
            2 -> 64
            3 -> 4
            4 -> 126
            5 -> 57
            else -> 37
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interning makes equal decoded messages share one String instance.
    return String(chars).intern()
}
