/*
 * Turns one version-string segment into a VersionPart. Integers become NumericVersionPart, and a
 * fixed set of words map case-insensitively to canonical TextVersionPart labels. Any other text
 * gets a default label, so parse never rejects input. The companion table supplies both the words
 * and the labels.
 */
package com.jetbrains.toolbox

class ValueParser private constructor() {

    /**
     * The integer check comes first, so "007" becomes 7 and "-3" becomes -3. Only non-numeric text
     * reaches the word comparisons, which are tried in order, and the first match wins.
     */
    fun parse(s: String): VersionPart {
        val integer = s.toIntOrNull()
        return if (integer != null) {
            NumericVersionPart(integer)
        } else if (s.equals(strings[6], ignoreCase = true)) {
            TextVersionPart(strings[5])
        } else if (s.equals(strings[9], ignoreCase = true)) {
            TextVersionPart(strings[10])
        } else if (s.equals("", ignoreCase = true)) {
            TextVersionPart(strings[7])
        } else if (s.equals(strings[13], ignoreCase = true)) {
            TextVersionPart(strings[11])
        } else if (s.equals(strings[0], ignoreCase = true)) {
            TextVersionPart(strings[2])
        } else if (s.equals(strings[4], ignoreCase = true)) {
            TextVersionPart(strings[1])
        } else if (s.equals(strings[12], ignoreCase = true) || s.equals(strings[8], ignoreCase = true) || s.equals(strings[3], ignoreCase = true)) {
            TextVersionPart(strings[15])
        } else {
            // Unrecognised text is not an error and maps to one fallback label.
            TextVersionPart(strings[16])
        }
    }

    companion object {
        // Decodes two length-prefixed blocks, each with its own key
        private val strings: Array<String> = run {
            val array = Array(17) { "" }
            var index = 0
            var encrypted = ""
            var endIndex = encrypted.length
            var count = 3
            var chunkStart = -1
            var xorKey = 31
            var secondPart = false
            // Each pass skips the length character, decodes the chunk, then reads the next length
            // from the character after it. The loop switches to the second block once, then stops.
            while (true) {
                chunkStart++
                val chunk = encrypted.substring(chunkStart, chunkStart + count)
                array[index++] = decrypt(xorKey, toKeyChars(chunk))
                chunkStart += count
                if (chunkStart < endIndex) {
                    count = encrypted[chunkStart].code
                } else if (!secondPart) {
                    encrypted = ""
                    endIndex = encrypted.length
                    count = 7
                    chunkStart = -1
                    xorKey = 102
                    secondPart = true
                } else {
                    break
                }
            }
            array
        }

        /**
         * A one-character chunk has its character XORed with 0x2a, and longer chunks are
         * unchanged.
         */
        private fun toKeyChars(key: String): CharArray {
            val chars = key.toCharArray()
            var keyChar: Char
            if (chars.size < 2) {
                keyChar = chars[0]
                keyChar = (keyChar.code xor 0x2a).toChar()
                chars[0] = keyChar
            }
            return chars
        }

        /**
         * The mask cycles every seven positions and is combined with xorKey. For example, index 3
         * gives mask 36, and 36 xor 31 = 59.
         */
        private fun decrypt(xorKey: Int, chars: CharArray): String {
            var index = 0
            val maxIndex = chars.size
            while (maxIndex > index) {
                val mask = when (index % 7) {
                    0 -> 9
                    1 -> 106
                    2 -> 93
                    3 -> 36
                    4 -> 112
                    5 -> 117
                    else -> 42
                }
                val decryptedChar = chars[index].code xor (mask xor xorKey)
                val charValue = decryptedChar.toChar()
                val charIndex = index
                chars[charIndex] = charValue
                index++
            }
            return String(chars).intern()
        }
    }
}
