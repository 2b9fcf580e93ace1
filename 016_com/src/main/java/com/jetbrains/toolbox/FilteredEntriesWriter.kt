/*
 * Writes one nested object into a ConfigBuilder under a key from a private string table. The value
 * is the object that buildObject makes from ConvertedEntriesWriter, which in turn nests
 * IntValueWriter. Each level hands its builder work down to the next.
 */
package com.jetbrains.toolbox

import com.lib.json.tree.builder.ConfigBuilder

private object FilteredEntriesWriter : (ConfigBuilder) -> Unit {

    override fun invoke(builder: ConfigBuilder) = write(builder)

    private fun write(builder: ConfigBuilder) {

        builder.put(strings[0], buildObject(ConvertedEntriesWriter))
    }

    // Decrypts the string table; every part after the first is preceded by its length
    private val strings: Array<String?> = run {
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val blob = ""
        val length = blob.length
        // The first part is six characters long; each later part's length is the char code of the
        // character just before it.
        var partLength = 6
        var index = -1
        while (true) {
            index++
            decoded[count++] = decode(43, toChars(blob.substring(index, index + partLength)))
            index += partLength
            if (index >= length) {
                break
            }
            partLength = blob[index].code
        }
        decoded
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        // A part of length one has its single character XORed an extra time before decode runs.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 123
                1 -> 78
                2 -> 105
                3 -> 40
                4 -> 2
                5 -> 87
                else -> 95
            }
            // For example, at i = 4 the mask is 2, so with key 43 each such character is XORed
            // with 41.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
