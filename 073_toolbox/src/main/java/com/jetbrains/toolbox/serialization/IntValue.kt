/*
 * Holds an integer capability value that prints as its plain decimal digits and sorts above every
 * value of another subclass.
 */
package com.jetbrains.toolbox.serialization

class IntValue(private val value: Int) : CapabilityValue() {

    override fun toString() = value.toString()

    /**
     * Two IntValues compare numerically; against any other subclass the result is 1, which mirrors
     * StringValue returning -1, so mixed comparisons agree in both directions.
     */
    override fun compareTo(other: CapabilityValue) = when (other) {
        is IntValue -> value.compareTo(other.value)
        else -> 1
    }

    companion object {
        private val checkMessage = decodeString(80, toXorChars(""))
        private fun toXorChars(str: String): CharArray {
            val charArray = str.toCharArray()
            if (charArray.size >= 2) return charArray
            charArray[0] = (charArray[0].toInt() xor 44).toChar()
            return charArray
        }

        private fun decodeString(seed: Int, charArray: CharArray): String {
            for (i in charArray.indices) {
                val mask = when (i % 7) {
                    0 -> 41
                    1 -> 31
                    2 -> 68
                    3 -> 124
                    4 -> 88
                    5 -> 96
                    else -> 44
                }
                // The XOR key is the seed combined with a mask that cycles every seven positions;
                // for example, at index 8 the mask is 31, so with seed 80 the char is XORed with
                // 79.
                charArray[i] = (charArray[i].toInt() xor (seed xor mask)).toChar()
            }
            return (String(charArray)).intern()
        }

    }
}
