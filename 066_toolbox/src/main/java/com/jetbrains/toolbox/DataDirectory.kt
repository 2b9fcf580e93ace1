/*
 * Resolves one data directory when the object is first used. On macOS four string-table entries
 * are nested below the user home; on other systems one entry goes under the application context's
 * data directory. buildStrings fills that table by cutting length-prefixed segments and running
 * each one through toChars and decrypt.
 */
package com.jetbrains.toolbox

import java.io.File

object DataDirectory {
    /**
     * Must stay above dataDir, because object properties initialise top to bottom and dataDir
     * indexes this array.
     */
    private val strings: Array<String> = buildStrings()

    val dataDir: File = if (OperatingSystem.isMac) {
        // Entries 3, 4, 2 and 1 are applied in that order, and each resolveFile result becomes the
        // parent of the next.
        resolveFile(resolveFile(resolveFile(resolveFile(AppContext.instance.userHome, strings[3]), strings[4]), strings[2]), strings[1])
    } else {
        resolveFile(AppContext.instance.dataDir, strings[0])
    }

    // Decodes the string table used by this object.
    private fun buildStrings(): Array<String> {
        val result = Array<String>(5) { "" }
        var count = 0
        var encoded = ""
        var length = encoded.length
        var segmentLength = 4
        var position = -1
        // Each pass reads the segment that follows a length character. With length 4 and position
        // -1, the segment is characters 0 to 3, the character at 4 holds the next length, and the
        // next segment starts at 5.
        outer@ while (true) {
            var key = 40
            position++
            var segment = encoded.substring(startIndex = position, endIndex = position + segmentLength)
            var stage = -1
            while (true) {
                val decoded = decrypt(key = key, chars = toChars(value = segment))
                if (stage == 0) {
                    result[count++] = decoded
                    position += segmentLength
                    if (position < length) segmentLength = encoded[position].code else break@outer
                } else {
                    result[count++] = decoded
                    position += segmentLength
                    if (position < length) {
                        segmentLength = encoded[position].code
                        continue@outer
                    }
                    // When the first source runs out, parsing switches to a second source with key
                    // 67 and first length 7. In stage 0, running out stops the whole loop.
                    encoded = ""
                    length = encoded.length
                    segmentLength = 7
                    position = -1
                }
                key = 67
                position++
                segment = encoded.substring(startIndex = position, endIndex = position + segmentLength)
                stage = 0
            }
        }
        return result
    }

    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x61).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every seven indices. Index 8 gets mask 125, so with key 40 the
            // character is XORed with 40 xor 125 = 85.
            val mask = when (index % 7) {
                0 -> 6
                1 -> 125
                2 -> 114
                3 -> 60
                4 -> 13
                5 -> 125
                else -> 97
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
