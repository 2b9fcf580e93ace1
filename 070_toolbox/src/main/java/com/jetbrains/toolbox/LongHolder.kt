/*
 * Wraps one Long, equal and hashed by that value alone, and renders it after a label that decode
 * produces once when the companion initialises.
 */
package com.jetbrains.toolbox

class LongHolder(val value:Long) {
    override fun toString(): String {
        return "" + label +value+ ""
    }
    override fun hashCode(): Int {
        return value.hashCode();
    }
    override fun equals(other: Any?): Boolean {
        return (this===other || (other is LongHolder && this.value==other.value))
    }


    companion object {

        private val label = decode(9, "".toXORedArray())

        private fun String.toXORedArray(): CharArray {
            val charArray = toCharArray()
            // Only a one-character array gets its first character XORed with 99 before decode
            // runs.
            if (charArray.size < 2)
                charArray[0] = (charArray[0].toInt() xor 99).toChar()
            return charArray
        }

        // Undoes the position-dependent XOR mask of an obfuscated string.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 77
                    1 -> 62
                    2 -> 48
                    3 -> 19
                    4 -> 87
                    5 -> 113
                    6 -> 99
                    else -> 99
                }
                // Each character is XORed with 9 xor the mask for its index mod 7; index 0 uses 9
                // xor 77 = 68.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
