/*
 * Exposes one text value, description, built at object initialization from two table entries and a
 * system property. A single chunk run fills the two-slot table, using the same length-prefixed,
 * XOR-masked layout as the other classes here.
 */
package com.jetbrains.toolbox

object SystemInfo {
    private val strings: Array<String> = decodeTable()

    /**
     * The strings property must stay declared above this line, because Kotlin runs property
     * initializers in order and reading the table before it is built would throw a
     * NullPointerException; an absent system property is concatenated as the text null.
     */
    val description = strings[1] + System.getProperty(strings[0]) + ')'

    // builds the string table from its encoded chunks
    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
        val table = arrayOfNulls<String>(2)
        decodeChunks(table, 0, "", 7, 80)
        return table as Array<String>
    }

    // each chunk is prefixed by the length of the following one
    private fun decodeChunks(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
        var index = start
        var length = firstLength
        var pos = -1
        while (true) {
            pos++
            table[index++] = decode(key, toChars(data.substring(pos, pos + length)))
            pos += length
            if (pos >= data.length) {
                return index
            }
            length = data[pos].code
        }
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6e).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 94
                1 -> 72
                2 -> 34
                3 -> 22
                4 -> 27
                5 -> 34
                else -> 110
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
