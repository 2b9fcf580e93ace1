/*
 * Holds a major and minor number, compared and hashed on both, and printed with two labels around
 * them. One unpack call with key 31 fills both label slots when the companion initialises, and a
 * shared zero instance is exposed within the module.
 */
package com.jetbrains.toolbox

class Version(val major:Int, val minor:Int) {
    override fun toString(): String {
        // Slot 1 precedes major and slot 0 precedes minor.
        return "" + strings[1] +major+ strings[0]+minor+ ""
    }
    override fun hashCode(): Int {
        // Hashes the same two fields equals compares, so equal versions always hash alike.
        return major.hashCode()*31+minor.hashCode();
    }
    override fun equals(other: Any?): Boolean {
        return (this===other || (other is Version && this.major==other.major && this.minor==other.minor))
    }

    companion object {
        private val strings = arrayOfNulls<String>(2).also {
            "".unpack(4, 31, it, 0)
        }

        private fun String.toXORedArray(): CharArray {
            val charArray = toCharArray()
            if (charArray.size < 2)
                // Only a one-character array gets the extra XOR with 86 at index 0.
                charArray[0] = (charArray[0].toInt() xor 86).toChar()
            return charArray
        }

        /**
         * A single shared Version(0, 0), internal so it is visible only inside this module.
         */
        internal val zero = Version(0, 0)

        // Undoes the position-dependent XOR mask of an obfuscated string.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 40
                    1 -> 2
                    2 -> 84
                    3 -> 113
                    4 -> 52
                    5 -> 68
                    6 -> 86
                    else -> 86
                }
                // With key 31, index 0 is XORed with 31 xor 40 = 55, and the mask cycles every
                // seven characters.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // Splits a packed string into length-prefixed parts and decodes each into the table.
        private fun String.unpack(firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var next = start
            var partLength = firstLength
            var position = -1
            while (true) {
                position++
                table[next++] = decode(key, substring(position, position + partLength).toXORedArray())
                position += partLength
                // Returns start plus the number of parts written once position passes the end.
                if (position >= length) return next
                partLength = this[position].toInt()
            }
        }
    }
}
