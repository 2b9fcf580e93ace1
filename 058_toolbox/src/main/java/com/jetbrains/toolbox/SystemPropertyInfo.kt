/*
 * Decodes two strings when the object initializes, reads the system property named by the first,
 * and builds summary from the second string, the property value and a closing parenthesis.
 */
package com.jetbrains.toolbox

object SystemPropertyInfo {
    /**
     * strings must stay declared first, because the two properties below read it during
     * initialization, which runs in declaration order.
     */
    private val strings = decodeStrings()
    private val propertyValue = System.getProperty(strings[0])
    /**
     * If the property is unset, getProperty returns null and the template renders it as "null".
     */
    val summary = "${strings[1]}$propertyValue)"

    // Strings are kept encoded and decoded once when the object is initialized.
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val data = ""
        var length = '\u0007'.code
        var index = 0
        while (true) {
            // There is a single chunk with key 36; each segment after the first takes its length
            // from the char code just before it.
            result[count++] = decode(36, data.substring(index, index + length))
            index += length
            if (index >= data.length) break
            length = data[index].code
            index++
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun decode(key: Int, segment: String): String {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x49).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 94
                1 -> 92
                2 -> 101
                3 -> 118
                4 -> 108
                5 -> 111
                else -> 73
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
