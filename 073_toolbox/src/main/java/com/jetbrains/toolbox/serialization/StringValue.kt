/*
 * Holds a text capability value that prints as its text unchanged and sorts below every value of
 * another subclass.
 */
package com.jetbrains.toolbox.serialization

class StringValue(private val text: String) : CapabilityValue() {
    override fun toString() = text

    /**
     * Two StringValues compare with String.compareTo, which is case-sensitive and goes by UTF-16
     * code units; against any other subclass the result is -1.
     */
    override fun compareTo(other: CapabilityValue) = when (other) {
        is StringValue -> text.compareTo(other.text)
        else -> -1
    }

    companion object {
        private val checkMessage = decodeString(86, toXorChars(""))
        private fun toXorChars(str: String): CharArray {
            val charArray = str.toCharArray()
            if (charArray.size >= 2) return charArray
            charArray[0] = (charArray[0].toInt() xor 21).toChar()
            return charArray
        }

        private fun decodeString(seed: Int, charArray: CharArray): String {
            for (i in charArray.indices) {
                val mask = when (i % 7) {
                    0 -> 22
                    1 -> 54
                    2 -> 24
                    3 -> 95
                    4 -> 73
                    5 -> 94
                    else -> 21
                }
                // For example, at index 3 the mask is 95, so with seed 86 the char is XORed with
                // 9.
                charArray[i] = (charArray[i].toInt() xor (seed xor mask)).toChar()
            }
            return (String(charArray)).intern()
        }

    }
}
