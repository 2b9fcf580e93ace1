/*
 * Removes one value from an ArchiveReader under the decoded key stringTable[0]. Implementing
 * (ArchiveReader) -> Unit lets the object be passed as a callback. The table is built once when
 * the object initializes.
 */
package com.jetbrains.toolbox

internal object ClearCache : (ArchiveReader) -> Unit {
    override fun invoke(reader: ArchiveReader) {
        clearCache(reader)
    }

    fun clearCache(reader: ArchiveReader) {
        reader.removeValue(stringTable[0])
    }

    private val stringTable: Array<String>
    /**
     * Only one-character inputs receive an additional XOR with a constant. Others are returned
     * untouched as char arrays.
     */
    private fun decodeChars(s: String): CharArray {
        val result = s.toCharArray()
        if (result.size < 2) {
            result[0] = (result[0].code xor 2).toChar()
        }
        return result
    }

    /**
     * Each char is XORed with key xor a value selected by index mod 7, so index 8 matches index 1.
     * The decoded text is interned.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        var i = -1
        var k = key
        var j = 0
        while (j < chars.size) {
            i = j % 7
            chars[j] = (chars[j].code xor (k xor (when (i) {
                0 -> 104
                1 -> 15
                2 -> 39
                3 -> 68
                4 -> 30
                5 -> 10
                else -> 2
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
        var m = 22
        var n = -1
        while (true) {
            // The increment moves past the length character so it is not decoded as text.
            n++
            val str2 = str1.substring(n, n + m)
            // Every chunk shares key 45.
            arrayOfString[k++] = decodeString(45, decodeChars(str2))
            n += m
            if (n >= j) break
            m = str1[n].code
        }
        stringTable = arrayOfString
    }
}
