/*
 * Holds five strings that describe an app bundle as an immutable value, compared and hashed on all
 * five fields. toString interleaves the fields with text pieces from a ten-slot table, which is
 * built once when the companion object is initialized. decodeStrings walks two encoded strings
 * chunk by chunk and passes each chunk through toXorChars and then decryptString.
 */
package com.jetbrains.toolbox

class AppBundleInfo (
        val bundleName: String,
        val bundleIdentifier: String,
        val version: String,
        val targetLocation: String,
        val iconFilePath: String
        ) {
    /**
     * Folds the field hashes in order with multiplier 31, so objects that are equal always get
     * equal hashes.
     */
    override fun hashCode(): Int {
        var result = bundleName.hashCode()
        result = 31 * result + bundleIdentifier.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + targetLocation.hashCode()
        result = 31 * result + iconFilePath.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Because && binds tighter than ||, an identity match returns at once, and the smart cast
        // to AppBundleInfo covers every field comparison.
        return this === other || other is AppBundleInfo
                && bundleName.equals(other.bundleName)
                && bundleIdentifier.equals(other.bundleIdentifier)
                && version.equals(other.version)
                && targetLocation.equals(other.targetLocation)
                && iconFilePath.equals(other.iconFilePath)
    }

    override fun toString(): String {
        // Reads only slots 7, 8, 4, 6 and 1 of the decoded table.
        return "${decodedStrings[7]}$bundleName${decodedStrings[8]}$bundleIdentifier${decodedStrings[4]}$version${decodedStrings[6]}$targetLocation${decodedStrings[1]}$iconFilePath"
    }
    companion object {
        private val decodedStrings  = decodeStrings()
        
        // Two encoded strings hold length-prefixed chunks; each string is decoded with its own offset.
        private fun decodeStrings() : Array<String> {
            val result = Array<String> (10) { "" }
            // Runs across both encoded strings, so the second string's chunks fill the slots after
            // those of the first.
            var index = 0
            var encodedString = ""
            var length = encodedString.length
            var chunkLength = 7
            // Starting at -1 makes the loop's first increment land on 0, so the first chunk, whose
            // length is fixed, is read from the start.
            var position = -1
            var offset = 5
            var secondPart = false
            while (true) {
                position++
                val xorString = toXorChars(encodedString.substring(position, position + chunkLength))
                result.set(index++, decryptString(offset, xorString))
                position += chunkLength
                // For example, after a first chunk of 7 characters at 0..6, position is 7 and the
                // character there gives the next length; the next increment then skips past that
                // prefix.
                if (position < length) {
                    chunkLength = encodedString[position].toInt()
                    continue
                }
                if (secondPart) {
                    break
                }
                // Once the first string is used up, this resets position, the first chunk length
                // (19) and the offset (108) for the second string.
                encodedString = ""
                length = encodedString.length
                chunkLength = 19
                position = -1
                offset = 108
                secondPart = true
            }
            return result
                
        }
            
        private fun decryptString(offset: Int, xorString: CharArray) : String {
            for (xorIndex in xorString.indices) {
                val ch = xorString[xorIndex].toInt()
                val keyChar = when (xorIndex % 7) {
                    0 -> 95
                    1 -> 57
                    2 -> 57
                    3 -> 59
                    4 -> 118
                    5 -> 79
                    else -> 3
                }
                // The effective key is offset xor keyChar; with offset 5 at index 0 that is 5 xor
                // 95 = 90.
                xorString[xorIndex] = (ch xor (offset xor keyChar)).toChar()
            }
            // intern returns the JVM's pooled instance of the string.
            return String(xorString).intern()
        }

        private fun toXorChars(xorString : String) : CharArray {
            val charArray = xorString.toCharArray()
            if (charArray.size < 2) {
                // A one-character chunk is first XOR-ed with 3, the same key value used at index
                // 6, and decryptString then applies its own XOR on top.
                charArray[0] = (charArray[0].toInt() xor 3).toChar()
            }
            return charArray
        }
    }
}
