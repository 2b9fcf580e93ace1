/*
 * Accepts file names that end with one entry of a decoded two-entry string table; LocalFileScanner
 * passes this filter to File.listFiles to pick the files it reads. The table is decoded once, when
 * the object is initialised.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

object SuffixFilenameFilter : FilenameFilter {
    /**
     * Only index 1 is read, by accept.
     */
    private val strings: Array<String> = loadStrings()

    // decodes the class's string table
    @Suppress("UNCHECKED_CAST")
    private fun loadStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val data = ""
        val length = "".length
        // A single pass with key 117: the first segment is 4 chars long, and each later segment's
        // length is the char code after the previous segment.
        var segmentLength = '\u0004'.code
        var index = -1
        while (true) {
            index++
            decoded[count++] = decode(117, toChars(data.substring(index, index + segmentLength)))
            index += segmentLength
            if (index >= length) {
                break
            }
            segmentLength = data[index].code
        }
        return decoded as Array<String>
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // A single-character segment gets an extra XOR with 0x5a.
            chars[0] = (chars[0].code xor 0x5a).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 29
                1 -> 114
                2 -> 111
                3 -> 112
                4 -> 100
                5 -> 66
                else -> 90
            }
            // With key 117 at position 0, each char is XORed with 117 xor 29 = 104.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    override fun accept(dir: File, name: String): Boolean {
        // The match is case-sensitive and ignores dir, so a subdirectory with a matching name is
        // accepted too.
        return name.endsWith(strings[1])
    }
}
