/*
 * Holds a name and value pair with value-based equality and hashing, and builds its text form from
 * a companion table of strings decoded once when the class loads. The companion unpacks two packed
 * constants, each a run of length-prefixed segments, through xorChars and decrypt into the
 * four-slot table that toString reads from.
 */
package com.jetbrains.toolbox

internal class NamePair(val name: String, val value: String) {
    override fun toString(): String {
        return strings[3] + name + strings[1] + value + ""
    }

    override fun hashCode(): Int {
        // Mixes the two hashes with multiplier 31, so pairs that equals accepts share a hash; for
        // example, hashes 2 and 5 give 67.
        return name.hashCode() * 31 + value.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NamePair) return false
        return name == other.name && value == other.value
    }

    companion object {
        // Unpacks two length-prefixed encoded constants: the first uses key 127, the second key 112.
        private fun initStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(4)
            var packed = stringConstant1
            var xorValue = 127
            var length = 6
            var position = -1
            var isSecond = false
            var pos = 0
            // Position starts at -1, so the first segment begins at index 0 with the fixed
            // starting length; after that, position rests on a length char and the increment steps
            // past it.
            while (true) {
                position++
                val rest = packed.substring(position, position + length)
                val decrypted = decrypt(xorValue, xorChars(rest))

                strings[pos++] = decrypted
                position += length
                if (position < packed.length) {
                    // The char just after a segment gives the next segment's length as its code;
                    // for example, code 5 makes the next slice five chars.
                    length = packed[position].code
                    continue
                }
                // Reached when a constant is used up; the flag lets the second constant end the
                // loop instead of restarting it.
                if (isSecond) break

                packed = stringConstant2
                xorValue = 112
                length = 11
                position = -1
                isSecond = true
            }
            return strings
        }

        private fun xorChars(chars: String): CharArray {
            val charArray = chars.toCharArray()
            // Only one-char segments get this extra xor with 79, before the per-position xor in
            // decrypt.
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 79).toChar()
            }
            return charArray
        }

        private fun decrypt(xorAt: Int, charArray: CharArray): String {
            for (i in charArray.indices) {
                // The key for each char cycles through seven values by index modulo 7 and is xored
                // with the caller's key; for example, index 8 uses 108 xor xorAt.
                val xor = when (i % 7) {
                    0 -> 38
                    1 -> 108
                    2 -> 89
                    3 -> 113
                    4 -> 113
                    5 -> 104
                    else -> 79
                }
                charArray[i] = (charArray[i].code xor (xorAt xor xor)).toChar()
            }
            return String(charArray).intern()
        }

        private val stringConstant1: String
        private val stringConstant2: String
        private val strings: Array<String?>

        /**
         * Both constants are assigned before initStrings runs, because it reads them while the
         * companion initializes.
         */
        init {
            stringConstant1 = ""
            stringConstant2 = ""
            strings = initStrings()
        }
    }
}
