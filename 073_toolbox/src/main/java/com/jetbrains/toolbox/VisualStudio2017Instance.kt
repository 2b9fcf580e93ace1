/*
 * Value record of one enumerated instance: id, display name, version and install path. Only
 * toString is overridden, joining the four fields with strings from an eight-entry table that the
 * companion decodes once at class load; equals, hashCode and copy keep the generated behavior over
 * all four fields.
 */
package com.jetbrains.toolbox

data class VisualStudio2017Instance(val instanceId: String, val displayName: String, val version: String, val installPath: String) {

    override fun toString(): String {
        val builder = StringBuilder()
        // Table entries 7, 3, 0 and 6 are placed before instanceId, displayName, version and
        // installPath; entries 1, 2, 4 and 5 are not used here.
        return builder.append(lookupStrings[7]).append(instanceId).append(lookupStrings[3]).append(displayName).append(lookupStrings[0]).append(version).append(lookupStrings[6]).append(installPath).append("").toString()
    }

    companion object {
        private val lookupStrings: Array<String>

        init {
            // unpacks the encoded string table, which is stored in two parts with different keys
            lookupStrings = run {
                val strArr = arrayOfNulls<String>(8)
                var count = 0
                var str = ""
                var length: Int = str.length
                var chunkLength = 10
                var i = -1
                var key = 48
                var secondPart = false
                // Two-part read: each chunk is decoded, and the code of the character after it
                // gives the next chunk length. Part one uses seed 48 and first length 10, so its
                // first chunk spans indices 0..9 with the next length at index 10; part two uses
                // seed 91 and first length 14.
                while (true) {
                    i++
                    val innerString = decrypt(key, decodeChars(str.substring(i, i + chunkLength)))
                    strArr[count++] = innerString
                    i += chunkLength
                    if (i < length) {
                        chunkLength = str[i].code
                    } else if (secondPart) {
                        break
                    } else {
                        str = ""
                        length = str.length
                        chunkLength = 14
                        i = -1
                        key = 91
                        secondPart = true
                    }
                }
                strArr as Array<String>
            }
        }

        private fun decodeChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0]).code.xor(97).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            var length = chars.size
            var seed = key
            var buffer = chars
            var index = 0
            while (length > index) {
                val target = buffer
                val seedCopy = seed
                val position = index
                val curChar = target[position]
                val codeNum = seedCopy
                val slot = index % 7
                target[position] = (curChar.code.xor(when (slot) {
                    0 -> 32
                    1 -> 5
                    2 -> 50
                    3 -> 61
                    4 -> 5
                    5 -> 85
                    else -> 97
                }.xor(codeNum)).toChar())
                index++
            }
            return String(buffer).intern()
        }
    }
}
