/*
 * Starts the chain of nested writers. It puts one entry into a ConfigBuilder, with the key from a
 * private string table and the value made by buildObject from FilteredEntriesWriter. That writer
 * nests ConvertedEntriesWriter, which nests IntValueWriter.
 */
package com.jetbrains.toolbox

import com.lib.json.tree.builder.ConfigBuilder

private object MappedEntriesWriter : (ConfigBuilder) -> Unit {

    override fun invoke(builder: ConfigBuilder) = write(builder)

    private fun write(builder: ConfigBuilder) {

        builder.put(strings[0], buildObject(FilteredEntriesWriter))
    }

    // Decrypts the string table; every part after the first is preceded by its length
    private val strings: Array<String?> = run {
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val blob = ""
        val length = blob.length
        // The first part has a fixed length of six; after it, each prefix character's code gives
        // the next length.
        var partLength = 6
        var index = -1
        while (true) {
            index++
            decoded[count++] = decode(48, toChars(blob.substring(index, index + partLength)))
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
        // Only a single-character part gets this extra XOR with 0xd.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xd).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // At i = 3 the mask is 80, so with key 48 the character is XORed with 96.
            val mask = when (i % 7) {
                0 -> 110
                1 -> 83
                2 -> 87
                3 -> 80
                4 -> 110
                5 -> 87
                else -> 13
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
