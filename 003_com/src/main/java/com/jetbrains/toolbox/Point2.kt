/*
 * Immutable integer point with value equality and a shared ORIGIN at (0, 0). Its text form puts x
 * and y after two pieces that are decoded once at companion initialization. The decoder walks one
 * encoded string in length-prefixed chunks, passing each through toXorChars and then decryptString
 * with offset 29.
 */
package com.jetbrains.toolbox

class Point2 (
        val x: Int,
        val y: Int
        ) {
    override fun hashCode(): Int {
        var result = x.hashCode()
        // Int.hashCode is the value itself, so Point2(1, 2) hashes to 31 * 1 + 2 = 33.
        result = 31 * result + y.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is Point2
                && x.equals(other.x)
                && y.equals(other.y)
    }

    override fun toString(): String {
        return "${decodedStrings[0]}$x${decodedStrings[1]}$y"
    }
    companion object {
        /**
         * ORIGIN is built before decodedStrings is initialized; the constructor does not read that
         * table, and only toString does.
         */
        public val ORIGIN = Point2(0, 0);

        private val decodedStrings  = decodeStrings()
        
        // The encoded string holds length-prefixed chunks, all decoded with the same offset.
        private fun decodeStrings() : Array<String> {
            val result = Array<String> (2) { "" }
            var index = 0
            val encodedString = ""
            val length = encodedString.length
            var chunkLength = 8
            var position = -1
            while (true) {
                // The first chunk starts at 0 with a fixed length of 8; each later chunk starts
                // one past its length-prefix character.
                position++
                val xorString = toXorChars(encodedString.substring(position, position + chunkLength))
                result.set(index++, decryptString(29, xorString))
                position += chunkLength
                // Unlike the two-part decoders, this one stops as soon as its single string is
                // used up, so offset 29 is the only one used.
                if (position >= length) {
                    break
                }
                chunkLength = encodedString[position].toInt()
            }
            return result
                
        }
            
        private fun decryptString(offset: Int, xorString: CharArray) : String {
            for (xorIndex in xorString.indices) {
                val ch = xorString[xorIndex].toInt()
                val keyChar = when (xorIndex % 7) {
                    0 -> 109
                    1 -> 42
                    2 -> 25
                    3 -> 100
                    4 -> 92
                    5 -> 55
                    else -> 84
                }
                // With offset 29 at index 0 the effective key is 29 xor 109 = 112.
                xorString[xorIndex] = (ch xor (offset xor keyChar)).toChar()
            }
            return String(xorString).intern()
        }

        private fun toXorChars(xorString : String) : CharArray {
            val charArray = xorString.toCharArray()
            if (charArray.size < 2) {
                // 0x54 is 84, the same key value that decryptString uses at index 6.
                charArray[0] = (charArray[0].toInt() xor 0x54).toChar()
            }
            return charArray
        }
    }

}
