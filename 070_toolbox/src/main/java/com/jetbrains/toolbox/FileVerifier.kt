/*
 * Checks a downloaded file against a FileOperation. checkSize compares the file length with
 * item.size. checkChecksums hashes the file with each listed algorithm it recognizes and compares
 * the result ignoring case. Mismatches, non-file paths and lists with no usable checksum go to
 * ErrorLog.failWithAll, and matches are logged. The message texts come from a table that
 * decodeStrings builds once, when the file class loads.
 */
@file:JvmName("FileVerifier")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FileOperation
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

// Message table, decoded once when the file class is loaded.
private val strings: Array<String> = decodeStrings()

/**
 * Reads each source as length-prefixed pieces. The first piece is 41 chars, and the char after
 * each piece gives the next piece's length. A second pass restarts with key 40 and a first length
 * of 7, and both passes fill the table in order.
 */
private fun decodeStrings(): Array<String> {
    val table = Array(14) { "" }
    var index = 0
    var source = ""
    var length = source.length
    var chunk = ')'.code
    var pos = -1
    var key = 111
    var secondPass = false
    while (true) {
        pos++
        table[index++] = unmask(key, toMaskedChars(source.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
            chunk = source[pos].code
            continue
        }
        if (secondPass) {
            break
        }
        secondPass = true
        source = ""
        length = source.length
        chunk = 7
        pos = -1
        key = 40
    }
    return table
}

/**
 * A one-char piece has its lowest bit flipped before unmasking.
 */
private fun toMaskedChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 1).toChar()
    }
    return chars
}

/**
 * XORs each char with key xor a mask chosen by index mod 7. For example, index 8 takes mask 105,
 * so with key 111 that char is XORed with 6.
 */
private fun unmask(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 104
            1 -> 105
            2 -> 42
            3 -> 102
            4 -> 91
            5 -> 102
            else -> 1
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

private fun computeDigest(f: File, hashAlgorithm: MessageDigest?): String {
    val descriptors = ConfigReader.getDescriptors()

    if (!f.isFile) {
        ErrorLog.failWithAll(strings[2] + f)
    }

    // Hashes the file in 1 MiB chunks. Reading goes on only while ConfigReader.getDescriptors() is
    // null; otherwise only the first chunk is hashed.
    val bytes = ByteArray(1048576)
    FileInputStream(f).use { inputStream ->
        while (true) {
            val read = inputStream.read(bytes)

            if (read > 0) {
                hashAlgorithm!!.update(bytes, 0, read)

                if (descriptors == null) {
                    continue
                }
            }

            break
        }
    }

    return FileUtils.bytesToString(hashAlgorithm!!.digest())
}

private fun verifyChecksum(file: File, hashAlgorithm: MessageDigest?, expected: String) {
    val actual = computeDigest(file, hashAlgorithm)
    val s = actual
    if (expected.equals(s, ignoreCase = true)) {
        Logger.info(strings[6] + file + strings[1] + expected + strings[7] + actual)
        return
    }

    ErrorLog.failWithAll(strings[8] + file + strings[13] + expected + strings[11] + actual)
}

private fun verifyChecksums(item: FileOperation, file: File) {
    val descriptors = ConfigReader.getDescriptors()
    val checksums = item.checksums

    // ok stays false for an empty list or, when descriptors is null, for a list whose algorithms
    // are all unrecognized, and either case fails below.
    var ok = false
    for (checksum in checksums) {
        val algorithm = checksum.algorithm
        val syncMap = when (algorithm) {
            strings[12] -> FileUtils.getPrimaryDigest()
            strings[9] -> FileUtils.getSecondaryDigest()
            else -> null
        }

        if (syncMap == null) {
            Logger.b(strings[5] + checksum.algorithm + strings[10])
            if (descriptors != null) {
                verifyChecksum(file, syncMap, checksum.value)
                ok = true
            }
        } else {
            verifyChecksum(file, syncMap, checksum.value)
            ok = true
        }

        if (descriptors != null) {
            break
        }
    }

    if (!ok) {
        ErrorLog.failWithAll(strings[4])
    }
}

private fun verifySize(item: FileOperation, file: File) {
    val expectedSize = item.size
    val actualSize = file.length()

    if (actualSize != expectedSize) {
        ErrorLog.failWithAll(strings[0] + expectedSize + strings[3] + actualSize)
    }
}

fun checkSize(item: FileOperation, file: File) {
    verifySize(item, file)
}

fun checkChecksums(item: FileOperation, file: File) {
    verifyChecksums(item, file)
}
