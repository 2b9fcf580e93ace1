/*
 * An immutable name/value pair with value-based equality and hashing, and a toString that places
 * both fields between entries of a decoded string table. The companion's init decodes that
 * five-slot table and then builds EMPTY from slot 0 with an empty value. Because EMPTY is built
 * inside the same init block after the table is assigned, the table is always filled before EMPTY
 * is created.
 */
package com.jetbrains.toolbox

class NamedValue(val name: String, val value: String) {
    /**
     * Concatenates strings[1], name, strings[3] and value in that order. A null slot would appear
     * as the text "null".
     */
    override fun toString(): String = strings[1] + "$name" + strings[3] + "$value" + ""

    /**
     * The hash combines both fields with the multiplier 31, matching equals, so equal pairs always
     * hash alike. Swapping name and value usually changes the hash.
     */
    override fun hashCode(): Int = name.hashCode() * 31 + value.hashCode()

    /**
     * Checks reference identity first, then compares both fields with string equality.
     */
    override fun equals(other: Any?): Boolean = this === other || other is NamedValue && name == other.name && value == other.value

    companion object {
        private val strings: Array<String?>

        @JvmStatic
        val EMPTY: NamedValue

        private fun xorChars(str: String): CharArray = str.toCharArray().apply {
            with(this) {

                if (size < 2) {
                    this[0] = (this[0].code xor 122).toChar()
                }
            }
        }

        /**
         * Copies the characters into a new array through a String round trip, then XORs each
         * position with start XOR a seven-entry cycle; for example, start 20 at position 0 gives
         * 20 xor 117 = 97.
         */
        private fun decryptString(start: Int, ch: CharArray): String = ch.run {
            val str = this.concatToString()
            var arr = str.toCharArray()
            var idx = 0
            while (idx < arr.size) {
                val key = start xor when (idx % 7) {
                    0 -> 117
                    1 -> 119
                    2 -> 120
                    3 -> 49
                    4 -> 20
                    5 -> 79
                    else -> 122
                }

                val curChar = arr[idx].code xor key
                arr[idx] = curChar.toChar()
                idx++
            }
            String(arr).intern()
        }

        init {
            // Unpacks the length-prefixed string table, first block with key 20, second with key 62.
            val decoded = arrayOfNulls<String>(5)
            var count = 0
            var data = ""
            var length = data.length
            // The first chunk of the first block is 7 characters long and the first chunk of the
            // second block is 10. Every later length is read from the code of the character just
            // before the chunk.
            var chunkLen = 7
            var pos = -1
            outer@ while (true) {
                var key = 20
                pos++
                var chunk = data.substring(pos, pos + chunkLen)
                var stage = -1
                while (true) {
                    val value = decryptString(key, xorChars(chunk))
                    if (stage == 0) {
                        decoded[count++] = value
                        pos += chunkLen
                        if (pos >= length) {
                            break@outer
                        }
                        chunkLen = data[pos].code
                    } else {
                        decoded[count++] = value
                        pos += chunkLen
                        if (pos < length) {
                            chunkLen = data[pos].code
                            continue@outer
                        }
                        data = ""
                        length = data.length
                        chunkLen = 10
                        pos = -1
                    }
                    key = 62
                    pos++
                    chunk = data.substring(pos, pos + chunkLen)
                    stage = 0
                }
            }
            strings = decoded
            // This relies on slot 0 already being filled; the !! operator throws if it is null.
            EMPTY = NamedValue(strings[0]!!, "")
        }
    }

}
