/*
 * Holds a key and a value, compared and hashed on both, whose text form puts a label from a
 * companion table before each one. The table is filled once, when the companion initialises, by
 * two unpack calls that cut packed strings into length-prefixed parts and pass each part through
 * decode before storing it.
 */
package com.jetbrains.toolbox

class KeyValuePair(val key:String, val value:String) {
    override fun toString(): String {
        // Slot 1 comes before the key and slot 2 before the value.
        return "" + strings[1] +key+ strings[2]+value+ ""
    }
    override fun hashCode(): Int {
        // Combines the same two fields that equals compares, so equal pairs always hash alike.
        return key.hashCode()*31+value.hashCode();
    }
    override fun equals(other: Any?): Boolean {
        return (this===other || (other is KeyValuePair && this.key==other.key&&this.value==other.value))
    }

    companion object {

        private val strings = arrayOfNulls<String>(4).also {
            // The second call starts writing at the index the first returns, so both strings fill
            // consecutive slots.
            val next = "".unpack(12, 126, it, 0)
            "".unpack(15, 44, it, next)
        }

        private fun String.toXORedArray(): CharArray {
            val charArray = toCharArray()
            if (charArray.size < 2)
                charArray[0] = (charArray[0].toInt() xor 92).toChar()
            return charArray
        }

        // Undoes the position-dependent XOR mask of an obfuscated string.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 72
                    1 -> 87
                    2 -> 113
                    3 -> 1
                    4 -> 53
                    5 -> 105
                    6 -> 92
                    else -> 92
                }
                // The effective mask is key XOR the entry for index mod 7, repeating every seven
                // characters; with key 126, index 0 uses 126 xor 72 = 54.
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
                if (position >= length) return next
                // The character after each part gives, by its code, the length of the next part.
                partLength = this[position].toInt()
            }
        }
    }
}
