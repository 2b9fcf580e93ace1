/*
 * Holds five product strings (code, name, version, build number and channel), where equality
 * compares all five and toString interleaves them with labels from a ten-slot table. The companion
 * fills that table once by unpacking two packed strings in sequence. Each part is decoded by a
 * seven-step XOR mask mixed with a per-call key, and the second call starts at the index the first
 * returns.
 */
package com.jetbrains.toolbox

class ProductInfo2(val productCode:String, val productName:String, val version:String, val buildNumber:String, val channel:String) {
    override fun toString(): String {
        // Labels come from slots 6, 5, 0, 3 and 8, in that order, one before each field.
        return "" + strings[6] +productCode+ strings[5]+productName+ strings[0]+version+ strings[3]+buildNumber+ strings[8]+channel+ ""
    }

    override fun hashCode(): Int {
        // Nested multiply-by-31 folding makes field order affect the hash, and it uses exactly the
        // fields equals checks.
        return (((productCode.hashCode()*31+productName.hashCode())*31+version.hashCode())*31+buildNumber.hashCode())*31+channel.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return (this===other || (other is ProductInfo2 && this.productCode==other.productCode && this.productName==other.productName && this.version==other.version && this.buildNumber==other.buildNumber && this.channel==other.channel))
    }

    companion object {

        private val strings = arrayOfNulls<String>(10).also {
            val next = "".unpack(10, 64, it, 0)
            "".unpack(15, 49, it, next)
        }

        private fun String.toXORedArray(): CharArray {
            val charArray = toCharArray()
            if (charArray.size < 2)
                // The extra XOR with 107 applies only when the array has fewer than two
                // characters.
                charArray[0] = (charArray[0].toInt() xor 107).toChar()
            return charArray
        }

        // Undoes the position-dependent XOR mask of an obfuscated string.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 12
                    1 -> 27
                    2 -> 4
                    3 -> 97
                    4 -> 70
                    5 -> 31
                    6 -> 107
                    else -> 107
                }
                // With key 64, index 0 is XORed with 64 xor 12 = 76, and index 7 reuses that mask.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // Splits a packed string into length-prefixed parts and decodes each into the table.
        private fun String.unpack(firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            // The returned index is the next free slot, so a follow-up call can append after it.
            var next = start
            var partLength = firstLength
            var position = -1
            while (true) {
                position++
                table[next++] = decode(key, substring(position, position + partLength).toXORedArray())
                position += partLength
                if (position >= length) return next
                // The character after each part gives, by its code, the length of the following
                // part; position then skips it.
                partLength = this[position].toInt()
            }
        }
    }
}
