/*
 * Holds one string, built when the object initializes. It joins a prefix from the table, the value
 * of a JVM system property whose name is also in the table, and a closing parenthesis.
 */
package com.jetbrains.toolbox

object SystemPropertyHolder {
    // Encrypted string table, decoded once on first access
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val result = arrayOfNulls<String>(2)
        // Both entries come from a single source, so the returned count is not needed.
        unpack(result, 0, "", 7, 99)
        result as Array<String>
    }

    /**
     * If the property is unset, getProperty returns null, and Kotlin string concatenation inserts
     * "null".
     */
    val propertyValue: String = strings[1] + System.getProperty(strings[0]) + ")"

    // Each chunk is prefixed by its length; the first length is given separately
    private fun unpack(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
        var count = start
        var chunkLength = firstLength
        var offset = -1
        while (true) {
            offset++
            target[count++] = decodeString(key, decodeChars(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= packed.length) {
                return count
            }
            chunkLength = packed[offset].code
        }
    }

    private fun decodeChars(s: String): CharArray =
        s.toCharArray().also { cs -> if (cs.size < 2) { cs[0] = (cs[0].code xor 11).toChar() } }

    private fun decodeString(key: Int, cs: CharArray): String {
        for (index in cs.indices) {
            // For example, with key 99 at index 0 the mask is 99 xor 84 = 55.
            val mask = key xor when (index % 7) {
                0 -> 84
                1 -> 9
                2 -> 112
                3 -> 37
                4 -> 77
                5 -> 28
                else -> 11
            }
            cs[index] = (cs[index].code xor mask).toChar()
        }
        return String(cs).intern()
    }
}
