/*
 * Writes one integer entry, 10_000, into a ConfigBuilder under a key from a private string table.
 * It is the innermost writer, the one that ConvertedEntriesWriter passes to buildObject. The table
 * is filled once, when the object is initialized.
 */
package com.jetbrains.toolbox

import com.lib.json.tree.builder.ConfigBuilder

private object IntValueWriter : (ConfigBuilder) -> Unit {

    override fun invoke(builder: ConfigBuilder) = write(builder)

    private fun write(builder: ConfigBuilder) {

        // Index 1 is the second decoded part, the one that came after the first length prefix in
        // the blob.
        builder.put(strings[1], 10_000)
    }

    // Decrypts the string table; every part after the first is preceded by its length
    private val strings: Array<String?> = run {
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val blob = ""
        val length = blob.length
        var partLength = 9
        var index = -1
        while (true) {
            index++
            decoded[count++] = decode(3, toChars(blob.substring(index, index + partLength)))
            index += partLength
            if (index >= length) {
                break
            }
            // The char code is itself the length, so a prefix character with code 5 makes the next
            // substring five characters long.
            partLength = blob[index].code
        }
        decoded
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        // At i = 0 the mask is 20, so with key 3 the character is XORed with 23.
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 20
                1 -> 75
                2 -> 92
                3 -> 30
                4 -> 114
                5 -> 9
                else -> 123
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
