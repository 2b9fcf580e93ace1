/*
 * Builds one string when the object first initializes, from two decoded table entries and a JVM
 * system property. Every getInfo call then returns that same cached string.
 */
package com.jetbrains.toolbox

internal object SystemInfoHolder {
    private val value: String = decodeStrings().let {
        // it[0] names the system property; if it is unset, getProperty returns null and Kotlin's
        // concatenation inserts the text "null".
        it[1] + System.getProperty(it[0]) + ")"
    }

    fun getInfo(): String {
        return value
    }

    // Unpacks the encoded string table; each chunk is preceded by its length
    private fun decodeStrings(): Array<String?> {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val data = ""
        val length = "".length
        var chunkLength = 7
        var index = -1
        while (true) {
            index++
            result[count++] = decode(90, prepare(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= length) break
            chunkLength = data[index].code
        }
        return result
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xc).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 57
                1 -> 97
                2 -> 36
                3 -> 69
                4 -> 106
                5 -> 3
                else -> 12
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
