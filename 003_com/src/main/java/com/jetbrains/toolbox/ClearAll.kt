/*
 * Removes one value from an ArchiveReader under the key stringTable[0], which is decoded once when
 * the object initializes. Implementing (ArchiveReader) -> Unit lets the object be handed over as a
 * callback.
 */
package com.jetbrains.toolbox

internal object ClearAll : (ArchiveReader) -> Unit {
    override fun invoke(reader: ArchiveReader) {
        clearAll(reader)
    }

    fun clearAll(reader: ArchiveReader) {
        reader.removeValue(stringTable[0])
    }

    private val stringTable: Array<String>
    /**
     * Only a single-character input gets an extra XOR with a constant. Any other input is passed
     * on as its char array.
     */
    private fun decodeChars(s: String): CharArray {
        val result = s.toCharArray()
        if (result.size < 2) {
            result[0] = (result[0].code xor 54).toChar()
        }
        return result
    }

    /**
     * Rewrites the chars in place, XORing each with key xor a value chosen by index mod 7; index 7
     * reuses index 0's value. The result is interned.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        var i = -1
        var k = key
        var j = 0
        while (j < chars.size) {
            i = j % 7
            chars[j] = (chars[j].code xor (k xor (when (i) {
                0 -> 66
                1 -> 116
                2 -> 116
                3 -> 110
                4 -> 122
                5 -> 10
                else -> 54
            }))).toChar()
            j++
        }
        return String(chars).intern()
    }

    // Decodes the packed source chunk by chunk; each further chunk length is the character before it.
    init {
        val arrayOfString = arrayOf("", "")
        val str1 = ""
        val j = str1.length
        var k = 0
        var m = 17
        var n = -1
        while (true) {
            // Stepping past the length character keeps it out of the next chunk.
            n++
            val str2 = str1.substring(n, n + m)
            // Every chunk here is decoded with the same key, 35.
            arrayOfString[k++] = decodeString(35, decodeChars(str2))
            n += m
            if (n >= j) break
            m = str1[n].code
        }
        stringTable = arrayOfString
    }
}
