/*
 * Turns a raw string into a ComparableValue. Text that parses as an Int becomes an IntValue. Any
 * other text is compared, ignoring case, with entries of a string table built once on first use,
 * and each match yields a StringValue holding another table entry. The table is decoded in chunks
 * with its own lengths, seeds and masks.
 */
package com.jetbrains.toolbox

/**
 * Parse a raw string into a ComparableValue
 */
public class ValueParser private constructor() {

    public fun parse(raw: String): ComparableValue {
        // This runs before any text match, so "-5" or "+7" becomes an IntValue. Out-of-range text
        // such as "2147483648" gives null here and is matched as text.
        raw.toIntOrNull()?.let {
            return IntValue(it)
        }

        // Branches are tried from top to bottom, and the first match wins. Input that matches none
        // of them gets the fallback entry.
        return when {
            raw.equals(lookupTable[14], ignoreCase = true) -> StringValue(lookupTable[4])
            raw.equals(lookupTable[2], ignoreCase = true) -> StringValue(lookupTable[9])
            raw.equals("", ignoreCase = true) -> StringValue(lookupTable[11])
            raw.equals(lookupTable[1], ignoreCase = true) -> StringValue(lookupTable[13])
            raw.equals(lookupTable[15], ignoreCase = true) -> StringValue(lookupTable[10])
            raw.equals(lookupTable[12], ignoreCase = true) -> StringValue(lookupTable[16])

            // Three different inputs share one result entry.
            raw.equals(lookupTable[8], ignoreCase = true)
                    || raw.equals(lookupTable[0], ignoreCase = true)
                    || raw.equals(lookupTable[3], ignoreCase = true) -> StringValue(
                lookupTable[5]
            )

            else -> StringValue(lookupTable[7])
        }
    }

    private companion object {

        // region strings

        private val lookupTable: Array<String> = decodeTable()

        // Decodes the obfuscated string table in two parts, each with its own seed
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            // There are seventeen slots, matching indices 0 to 16 read by parse.
            val rawStrings = arrayOfNulls<String>(17)
            var count = 0
            var encoded = ""
            var encodedLength = encoded.length
            var sizeHint = 5
            var rawStringIndex = -1
            var seed = 12
            var lastPart = false
            while (true) {
                rawStringIndex++
                val chunk = encoded.substring(rawStringIndex, rawStringIndex + sizeHint)
                rawStrings[count++] = chunk.toXorChars().decodeChars(seed)
                rawStringIndex += sizeHint
                if (rawStringIndex < encodedLength) {
                    // The code of the character after a chunk is the length of the next chunk.
                    sizeHint = encoded[rawStringIndex].code
                    continue
                }
                if (lastPart) {
                    break
                }
                encoded = ""
                encodedLength = encoded.length
                sizeHint = 3
                rawStringIndex = -1
                seed = 75
                lastPart = true
            }
            return rawStrings as Array<String>
        }

        private fun String.toXorChars(): CharArray {
            val chars = toCharArray()
            // A one-character chunk is XORed with 0x1e before the positional XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        private fun CharArray.decodeChars(seed: Int): String {
            for (index in indices) {
                val mask = when (index % 7) {
                    0 -> 63
                    1 -> 21
                    2 -> 33
                    3 -> 41
                    4 -> 99
                    5 -> 102
                    else -> 30
                }
                // For seed 12 at index 0, the key is 12 xor 63 = 51.
                this[index] = (this[index].code xor (seed xor mask)).toChar()
            }
            return String(this).intern()
        }

        // endregion

    }

}
