/*
 * Maps a version string to a CapabilityValue. Integer text becomes a NumericVersion. Other text is
 * matched, ignoring case, against entries of a decoded strings table, and each match yields a
 * TextVersion holding another table entry. Text with no match gets entry 14. The table is built
 * once in the companion and shared by every call.
 */
package com.jetbrains.toolbox.model

class VersionParser private constructor() {
    /**
     * The branches are checked top to bottom, so the first match wins. toIntOrNull only accepts
     * values that fit in Int, so "42" becomes NumericVersion(42), while a number beyond Int range
     * falls through to the text checks.
     */
    public fun parse(str: String): CapabilityValue = when {
        str.toIntOrNull() != null -> NumericVersion(str.toInt())
        // ignoreCase is true, so any casing of entry 6 maps to a TextVersion of entry 10.
        str.equals(strings[6], true) -> TextVersion(strings[10])
        str.equals(strings[2], true) -> TextVersion(strings[16])
        str.equals("", true) -> TextVersion(strings[12])
        str.equals(strings[13], true) -> TextVersion(strings[9])
        str.equals(strings[7], true) -> TextVersion(strings[11])
        str.equals(strings[8], true) -> TextVersion(strings[0])
        // Three different inputs all map to the same entry 3.
        str.equals(strings[1], true) || str.equals(strings[5], true)
                || str.equals(strings[15], true) -> TextVersion(strings[3])
        else -> TextVersion(strings[14])
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        // Decodes the string table: two blocks of length-prefixed chunks, each block with its own key.
        private fun buildStrings(): Array<String> {
            // Seventeen slots, one per chunk across both blocks. parse reads indexes 0 to 16.
            val result = arrayOfNulls<String>(17)
            var count = 0
            var encoded = ""
            var key = 46
            var chunkLength = 7
            var index = -1
            var lastBlock = false
            while (true) {
                index++
                result[count++] = decode(key, toChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < encoded.length) {
                    chunkLength = encoded[index].code
                } else if (lastBlock) {
                    break
                } else {
                    // Second block: key 30, first length 3. lastBlock makes the loop stop when it
                    // is used up.
                    encoded = ""
                    key = 30
                    chunkLength = 3
                    index = -1
                    lastBlock = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra xor.
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 73
                    1 -> 121
                    2 -> 62
                    3 -> 2
                    4 -> 88
                    5 -> 23
                    else -> 75
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interned, so equal entries share one instance.
            return String(chars).intern()
        }
    }
}
