/*
 * Runs the two verification steps on a file and compares the entry sets of two archives. verify
 * checks length first and then checksums, delegating both to ChecksumVerifier. verifyResource
 * builds the source from a metadata node. hasCommonEntry reads both archives' entries and returns
 * true at the first equal pair. A 4-slot string table is filled by the same block-decoding loop as
 * ChecksumVerifier's, but with different keys and offsets.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

object ObfuscatedStrings {
    private val strings: Array<String>

    /**
     * Strings are stored in decode order, and the table size of 4 bounds how many blocks the data
     * may hold.
     */
    init {
        var strings = Array(4) { "" }
        var stringIndex = 0

        var key = 37
        var data = ""
        var len = data.length
        var i = -1
        var blockSize = 4
        // Only the first block has a fixed length of 4. Later lengths come from a prefix char.
        var block = data.substring(++i, i + blockSize)
        var caseIndex = -1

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
                        key = 37
                        block = data.substring(++i, i + blockSize)
                        continue
                    }

                    key = 27
                    data = ""
                    len = data.length
                    blockSize = 14
                    i = -1
                    block = data.substring(++i, i + blockSize)
                    caseIndex = 0
                    continue
                }
            }
        }

        this.strings = strings
    }

    /**
     * Verifies the integrity of a resource and throws if verification fails.
     */
    fun verifyResource(node: fR, file: File) = verify(ChecksumVerifier.resourceSource(node), file)

    fun verify(source: EntrySource, file: File) {
        // Length is checked first, so a size mismatch is reported before the file is hashed.
        ChecksumVerifier.verifyLength(source, file)
        ChecksumVerifier.verifyChecksums(source, file)
    }

    /**
     * Verifies if archive and another one contain the same entry.
     */
    fun hasCommonEntry(archive: EncodedContent, other: EncodedContent): Boolean {
        val entries = ChecksumVerifier.toArchiveSource(archive).entries()
        val otherEntries = ChecksumVerifier.toArchiveSource(other).entries()
        // Pairs are compared with ==, that is AlgorithmValuePair.equals. With 3 entries and 2
        // others there are at most 6 comparisons, and an empty list on either side returns false.
        for (entry in entries) {
            for (otherEntry in otherEntries) {
                if (entry == otherEntry) return true
            }
        }
        return false
    }

    private fun xorChars(k: String): CharArray {
        val chars = k.toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 'J'.code).toChar()
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        var k = key
        val len = chars.size
        for (i in 0 until len) {
            var offset: Int
            when (i % 7) {
                0 -> offset = 13
                1 -> offset = 118
                2 -> offset = 67
                3 -> offset = 113
                4 -> offset = 104
                5 -> offset = 39
                else -> offset = 74
            }
            chars[i] = (k xor chars[i].code xor offset).toChar()
        }

        return String(chars).intern()
    }
}
