/*
 * Pairs a target location with an icon path as a value that is compared and hashed on both fields.
 * Its text form interleaves them with slots 2 and 3 of a four-slot table decoded at companion
 * initialization. Two encoded strings are walked in length-prefixed chunks: the first starts with
 * a 14-character chunk and offset 123, the second with a 27-character chunk and offset 8. Each
 * chunk passes through toXorChars and then decryptString.
 */
package com.jetbrains.toolbox

class ShortcutInfo (
        val targetLocation: String,
        val iconFilePath: String
        ) {
    override fun hashCode(): Int {
        var result = targetLocation.hashCode()
        // If the two field hashes were 1 and 2, the result would be 31 * 1 + 2 = 33.
        result = 31 * result + iconFilePath.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        // An identity match returns at once; otherwise the smart cast lets both fields be
        // compared.
        return this === other || other is ShortcutInfo
                && targetLocation.equals(other.targetLocation)
                && iconFilePath.equals(other.iconFilePath)
    }

    override fun toString(): String {
        return "${decodedStrings[2]}$targetLocation${decodedStrings[3]}$iconFilePath"
    }
    companion object {
        private val decodedStrings  = decodeStrings()
        
        // Two encoded strings hold length-prefixed chunks; each string is decoded with its own offset.
        private fun decodeStrings() : Array<String> {
            val result = Array<String> (4) { "" }
            var index = 0
            var encodedString = ""
            var length = encodedString.length
            var chunkLength = 14
            // Starting at -1 puts the first read at 0; each later chunk begins one past the
            // character that gives its length.
            var position = -1
            var offset = 123
            var secondPart = false
            while (true) {
                position++
                val xorString = toXorChars(encodedString.substring(position, position + chunkLength))
                result.set(index++, decryptString(offset, xorString))
                position += chunkLength
                if (position < length) {
                    chunkLength = encodedString[position].toInt()
                    continue
                }
                // The loop ends only after the second string is used up.
                if (secondPart) {
                    break
                }
                // This resets position, first chunk length and offset but keeps index, so the
                // second string's chunks fill the slots after the first string's.
                encodedString = ""
                length = encodedString.length
                chunkLength = 27
                position = -1
                offset = 8
                secondPart = true
            }
            return result
                
        }
            
        private fun decryptString(offset: Int, xorString: CharArray) : String {
            for (xorIndex in xorString.indices) {
                val ch = xorString[xorIndex].toInt()
                val keyChar = when (xorIndex % 7) {
                    0 -> 66
                    1 -> 1
                    2 -> 117
                    3 -> 103
                    4 -> 14
                    5 -> 116
                    else -> 57
                }
                // With offset 123 at index 0 the effective key is 123 xor 66 = 57; with offset 8
                // it is 8 xor 66 = 74.
                xorString[xorIndex] = (ch xor (offset xor keyChar)).toChar()
            }
            return String(xorString).intern()
        }

        private fun toXorChars(xorString : String) : CharArray {
            val charArray = xorString.toCharArray()
            if (charArray.size < 2) {
                // 0x39 is 57, the same key value used at index 6.
                charArray[0] = (charArray[0].toInt() xor 0x39).toChar()
            }
            return charArray
        }
    }
}
