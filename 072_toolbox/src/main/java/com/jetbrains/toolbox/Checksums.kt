/*
 * Verifies a file on disk against expected checksums and size. Factory methods wrap an Artifact, a
 * PatchItem or an fR as an entry source, and readEntries turns an fR's list of nodes into
 * algorithm/value pairs. checkSize and checkDigests then compare those values with the file
 * itself. Digests are streamed through a MessageDigest and compared ignoring case, and each
 * comparison is logged. Mismatches go to throwWrapped, and all message parts, field keys and
 * algorithm names come from a string table filled in init.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.tinylog.a.W9

object Checksums {
    /**
     * Creates an [EntrySource] from an [Artifact].
     */
    fun fromDirectory(directory: Artifact): EntrySource {
        return DirectorySource(directory)
    }

    /**
     * Creates an [EntrySource] from a [PatchItem].
     */
    fun fromArchive(patchItem: PatchItem): EntrySource {
        return PatchItemSource(patchItem)
    }

    /**
     * Creates an [ArchiveSource] from an archive object.
     */
    fun asSource(archiveObject: fR): ArchiveSource {
        return ArchiveSource(archiveObject)
    }

    /**
     * Reads all entries from an archive object as key-value pairs.
     */
    fun listEntries(archiveObject: fR): List<KeyValuePair> {
        return readEntries(archiveObject)
    }

    /**
     * Verifies the size of a file matches the expected size from an EntrySource.
     */
    fun verifySize(entrySource: EntrySource, file: File) {
        checkSize(entrySource, file)
    }

    /**
     * Verifies the digests of a file match the expected digests from an EntrySource.
     */
    fun verifyDigests(entrySource: EntrySource, file: File) {
        checkDigests(entrySource, file)
    }

    /**
     * Computes the digest of a file.
     */
    private fun computeDigest(file: File, digest: MessageDigest): String {
        if (!file.isFile()) {
            throwWrapped(strings[15] + file)
        }

        // The buffer is 1,048,576 bytes (1 MiB). Any read count of 0 or less, including -1 at end
        // of stream, ends hashing.
        val buffer = ByteArray(1048576)
        FileInputStream(file).use { input ->
            while (true) {
                val count = input.read(buffer)
                if (count > 0) {
                    digest.update(buffer, 0, count)
                } else {
                    break
                }
            }
        }

        // digest() finishes the hash and resets the MessageDigest. bytesToText turns the bytes
        // into the text that is compared with the expected value.
        return bytesToText(digest.digest())
    }

    /**
     * Reads checksum entries from an archive object.
     */
    private fun readEntries(archiveObject: fR): List<KeyValuePair> {
        val entries = archiveObject.a(strings[11])
        // A node with no entry list yields an empty list instead of an error. checkDigests then
        // finds no known algorithm.
        if (entries == null) {
            return emptyList()
        } else {
            val result = ArrayList<KeyValuePair>()
            for (entry in entries) {
                val algorithm = getString(entry.a(strings[16]))
                val value = getString(entry.a(strings[6]))
                val pair = KeyValuePair(algorithm, value)
                result.add(pair)
            }

            return result
        }
    }

    /**
     * Checks that the computed digest matches the expected value.
     */
    private fun checkDigest(file: File, digest: MessageDigest, expectedValue: String?) {
        val computedValue = computeDigest(file, digest)
        // Letter case is ignored. A null expected value never equals the computed text, so it
        // always takes the mismatch branch.
        if (!expectedValue.equals(computedValue, true)) {
            val message = strings[4] + file + strings[5] + expectedValue + strings[13] + computedValue
            throwWrapped(message)
        }

        val infoMessage = strings[18] + file + strings[7] + expectedValue + strings[0] + computedValue
        W9.i.b(infoMessage)
    }

    /**
     * Checks all digests from an EntrySource against a file.
     */
    private fun checkDigests(entrySource: EntrySource, file: File) {
        val entries = entrySource.listEntries()
        var foundKnownDigest = false

        for (entry in entries) {
            val algorithm = entry.algorithm
            // Only two algorithm names from the table map to a MessageDigest. Any other entry is
            // logged through W9.i.c and skipped.
            val digest = when (algorithm) {
                strings[17] -> MessageDigest.getInstance(strings[12])
                strings[19] -> MessageDigest.getInstance(strings[8])
                else -> {
                    W9.i.c(strings[10] + entry.algorithm + strings[2])
                    null
                }
            }

            if (digest != null) {
                checkDigest(file, digest, entry.value)
                // Every entry with a known algorithm is checked in list order. The flag records
                // that at least one was.
                foundKnownDigest = true
            }
        }

        // An empty list, or one holding only unknown algorithms, reaches throwWrapped.
        if (!foundKnownDigest) {
            throwWrapped(strings[20]!!)
        }
    }

    /**
     * Checks that the file size matches the expected size from an EntrySource.
     */
    private fun checkSize(entrySource: EntrySource, file: File) {
        val expectedSize = entrySource.readSize()
        val actualSize = file.length()
        // Sizes are compared exactly in bytes. File.length returns 0 for a missing file, so a
        // missing file only passes when 0 is expected.
        if (actualSize != expectedSize) {
            throwWrapped(strings[14] + expectedSize + strings[9] + actualSize)
        }
    }

    /**
     * The table has 21 slots, indices 0 to 20, and the checks above read from all of them. It is
     * declared before init so that it exists when init fills it.
     */
    private val strings = arrayOfNulls<String>(21)

    // Decodes the length-prefixed, encoded string table.
    init {
        // The loop reads the chunks in sequence. position starts at -1 and is incremented to 0, so
        // characters 0 through 4 are decoded. position then moves to 5, and the character at 5
        // gives the next chunk's length, with that chunk starting at 6. When the first text runs
        // out, the loop switches once to a second text with key 71 and first length 7, then stops.
        var index = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 5
        var key = 83
        var position = -1
        var lastPart = false
        while (true) {
            position++
            strings[index++] = decodeChars(key, prepareChars(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = encoded[position].code
                continue
            }
            if (lastPart) {
                break
            }
            lastPart = true
            encoded = ""
            length = encoded.length
            chunkLength = 7
            key = 71
            position = -1
        }
    }

    /**
     * Only a one-character input gets its first character XORed with 0x41 before the general
     * decode.
     */
    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x41).toChar()
        }
        return chars
    }

    /**
     * The mask cycles every seven characters. With key 83, index 0 is XORed with 83 xor 46 = 125.
     * Results are interned.
     */
    private fun decodeChars(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 46
                1 -> 64
                2 -> 88
                3 -> 50
                4 -> 109
                5 -> 6
                else -> 65
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
