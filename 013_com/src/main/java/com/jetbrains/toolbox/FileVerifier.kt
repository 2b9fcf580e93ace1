/*
 * Checks a file against an ItemSource. checkSize compares the byte length with source.size.
 * checkDigests hashes the file with each recognised algorithm in source.items and compares the hex
 * result with the expected value, ignoring case. Unrecognised algorithms are logged and skipped,
 * but at least one digest must be checked or fail is called. Messages come from a 21-slot string
 * table decoded from two literals.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.tinylog.Za.ZVk

fun fromSource(productInfo: ProductInfo2): ItemSource = RemoteItemSource(productInfo)
fun fromRemote(config: ConfigWrapper): ItemSource = DelegatingTaskInfo(config)

private fun createManifest(document: Zga): SourceWrapper = SourceWrapper(document)

/**
 * Streams the file through the digest in chunks of 1 shl 20 = 1,048,576 bytes, so the whole file
 * is never held in memory. A path that is not a regular file goes to fail before any read.
 */
private fun computeDigest(file: File, digest: MessageDigest): String {
    if (!file.isFile) {
        fail("${strings[7]}$file")
    }

    digest.let { messageDigest ->
        val buffer = ByteArray(1 shl 20)
        FileInputStream(file).use { input ->
            while (true) {
                val count = input.read(buffer)
                // A count of zero or less ends the loop; read returns -1 at end of stream.
                if (count > 0) {
                    messageDigest.update(buffer, 0, count)
                } else {
                    break
                }
            }
        }
    }
    // MessageDigest.digest() also resets the instance, and the bytes are turned into text by
    // toHex.
    return toHex(digest.digest())
}

private fun parseEntries(document: Zga): List<AlgorithmValue> {
    // When no sections are found the result is an empty list rather than null.
    val sections = document.Zc(strings[8])
    return if (sections == null) {
        emptyList()
    } else {
        ArrayList<AlgorithmValue>().apply {
            sections.forEach { section ->
                val name = section.Zc(strings[20]).getStringOrDefault()
                val value = section.Zc(strings[14]).getStringOrDefault()
                add(AlgorithmValue(name, value))
            }
        }
    }
}

private fun verifyDigest(file: File, digest: MessageDigest, expectedDigest: String): Unit {
    val actualDigest = computeDigest(file, digest)

    // The case-insensitive match lets upper- or lowercase hex in the expected value pass.
    if (!expectedDigest.equals(actualDigest, ignoreCase = true)) {
        fail("${strings[2]}$file${strings[16]}$expectedDigest${strings[15]}$actualDigest")
    }

    // On success, the file name and both digests are logged.
    ZVk.Zd.Zd("${strings[10]}$file${strings[11]}$expectedDigest${strings[6]}$actualDigest")
}

private fun verifyDigests(source: ItemSource, file: File) {
    var isChecked = false
    source.items.forEach { algorithmValue ->
        val digest = when (algorithmValue.algorithm) {
            strings[4] -> MessageDigest.getInstance(strings[19])
            strings[3] -> MessageDigest.getInstance(strings[13])
            else -> null
        }

        if (digest == null) {
            ZVk.Zd.Zb("${strings[1]}${algorithmValue.algorithm}${strings[12]}")
        } else {
            verifyDigest(file, digest, algorithmValue.value)
            isChecked = true
        }
    }

    // An empty items list, or one holding only unrecognised algorithms, fails here even though no
    // digest disagreed.
    if (!isChecked) {
        fail(strings[5])
    }
}

private fun verifySize(source: ItemSource, file: File) {
    val expectedSize = source.size
    val actualSize = file.length()

    // Sizes must match exactly; File.length() gives 0 for a missing file.
    if (actualSize != expectedSize) {
        fail("${strings[17]}$expectedSize${strings[0]}$actualSize")
    }
}

/**
 * The public entry points below forward to the private implementations.
 */
fun checkSize(source: ItemSource, file: File) = verifySize(source, file)

fun checkDigests(source: ItemSource, file: File) = verifyDigests(source, file)

fun createStore(document: Zga) = createManifest(document)

fun readEntries(document: Zga) = parseEntries(document)

private fun maskShort(s: String): CharArray {
    val chars = s.toCharArray()
    // Only single-character segments get the extra XOR with 0x1e.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1e).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val shift = when (i % 7) {
            0 -> 85
            1 -> 21
            2 -> 51
            3 -> 81
            4 -> 113
            5 -> 75
            else -> 30
        }
        chars[i] = (chars[i].code xor (key xor shift)).toChar()
    }
    return String(chars).intern()
}

// Each literal is a run of segments; every segment after the first is preceded by its length.
@Suppress("UNCHECKED_CAST", "MagicNumber")
private val strings: Array<String> = run {
    // Two literals fill the 21 slots in order, and the second literal continues at the index where
    // the first one stopped.
    val result = arrayOfNulls<String>(21)
    var index = 0
    // Each triple holds a literal, the length of its first segment, and its decode key.
    for ((encoded, firstLength, key) in listOf(Triple("", 9, 51), Triple("", 7, 43))) {
        var length = firstLength
        var position = -1
        while (true) {
            position++
            result[index++] = decode(key, maskShort(encoded.substring(position, position + length)))
            position += length
            if (position >= encoded.length) {
                break
            }
            length = encoded[position].code
        }
    }
    result as Array<String>
}
