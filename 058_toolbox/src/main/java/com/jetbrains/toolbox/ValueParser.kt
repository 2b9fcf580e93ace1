/*
 * Turns one version component string into a VersionComponent. Numeric text becomes an
 * IntVersionComponent. Any other text is compared, ignoring case, against a table of seventeen
 * strings built once when the object initializes, and the result is a StringVersionComponent
 * holding a different entry from that table. The table comes from an XOR routine that walks
 * length-prefixed chunks of two data blocks, so parse depends on that initializer having filled
 * every slot.
 */
package com.jetbrains.toolbox

object ValueParser {
    fun parse(value: String): VersionComponent {
        // toIntOrNull accepts a sign, so "-3" gives IntVersionComponent(-3), while "1.0" or
        // overflowing digits go to string matching.
        val n = value.toIntOrNull()
        return if (n != null) {
            IntVersionComponent(n)
        }
        else {
            when {
                value.equals(decodedStrings[0], ignoreCase = true) -> {
                    StringVersionComponent(decodedStrings[11])
                }
                value.equals(decodedStrings[5], ignoreCase = true) -> {
                    StringVersionComponent(decodedStrings[8])
                }
                value.equals("", ignoreCase = true) -> {
                    StringVersionComponent(decodedStrings[12])
                }
                value.equals(decodedStrings[15], ignoreCase = true) -> {
                    StringVersionComponent(decodedStrings[9])
                }
                value.equals(decodedStrings[3], ignoreCase = true) -> {
                    StringVersionComponent(decodedStrings[6])
                }
                value.equals(decodedStrings[13], ignoreCase = true) -> {
                    StringVersionComponent(decodedStrings[1])
                }
                // Three inputs share one result, and text matching no branch takes the else entry.
                value.equals(decodedStrings[2], ignoreCase = true) ||
                        value.equals(decodedStrings[4], ignoreCase = true) ||
                        value.equals(decodedStrings[10], ignoreCase = true) -> {
                    StringVersionComponent(decodedStrings[16])
                }
                else -> {
                    StringVersionComponent(decodedStrings[14])
                }
            }
        }
    }

    // Two packed blocks of encoded strings; after the first entry, each entry is preceded by its length
    private val decodedStrings: Array<String> = run {
        val result = arrayOfNulls<String>(17)
        var count = 0
        var data = ""
        var length = data.length
        // Only the first chunk's length and key are fixed; each later length is read from a prefix
        // character.
        var chunkLength = 4
        var key = 113
        var secondBlock = false
        var pos = -1
        while (true) {
            // Starting pos at -1 makes the first chunk begin at index 0, and later increments skip
            // the prefix character.
            pos++
            result[count++] = decode(key, prepareChars(data.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < length) {
                chunkLength = data[pos].toInt()
            }
            else if (!secondBlock) {
                // Resetting position, length, chunk size and key lets the second block keep
                // filling the same array.
                data = ""
                length = data.length
                chunkLength = 3
                key = 124
                secondBlock = true
                pos = -1
            }
            else {
                break
            }
        }
        // The unchecked cast assumes all 17 slots were filled.
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    private fun prepareChars(key: String): CharArray {
        val resultChars = key.toCharArray()
        // A one-character chunk is XORed with 96 once more before decode.
        if (resultChars.size < 2) {
            resultChars[0] = (resultChars[0].toInt() xor 96).toChar()
        }
        return resultChars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // mm repeats every seven indices, so index 8 uses 55. With key 113, index 0 XORs by
            // 113 xor 119 = 6.
            val mm = when (i % 7) {
                0 -> 119
                1 -> 55
                2 -> 56
                3 -> 96
                4 -> 46
                5 -> 92
                else -> 96
            }

            chars[i] = (chars[i].toInt() xor (key xor mm)).toChar()
        }
        return String(chars).intern()
    }
}
