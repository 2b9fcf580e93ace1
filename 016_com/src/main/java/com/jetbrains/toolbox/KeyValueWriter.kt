/*
 * Writes two string entries into a ConfigBuilder: the constructor's key, then its value. Each goes
 * under a field name taken from a string table that lives in the companion object. The table is
 * filled once for the class, not per instance, so every writer reuses the same interned names.
 */
package com.jetbrains.toolbox

import com.lib.json.tree.builder.ConfigBuilder

private class KeyValueWriter(

    private val key: String,

    private val value: String
)
    : (ConfigBuilder) -> Unit {

    override fun invoke(builder: ConfigBuilder) = write(builder)

    private fun write(builder: ConfigBuilder) {
        // Table entries 0 and 2 name the key field and the value field; the key is put first.
        builder.put(strings[0], key)
        builder.put(strings[2], value)
    }

    companion object {

        // Decrypts the string table; every part after the first is preceded by its length
        private val strings: Array<String?> = run {
            // There are three slots, so the blob must hold exactly three parts; a fourth would run
            // past the array.
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val blob = ""
            val length = blob.length
            var partLength = 14
            var index = -1
            while (true) {
                index++
                decoded[count++] = decode(83, toChars(blob.substring(index, index + partLength)))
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
            // A one-character part is XORed with 7 before the shared decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 7).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Masks 0 and 1 are both 49; at i = 2 the mask is 1, so with key 83 the character
                // is XORed with 82.
                val mask = when (i % 7) {
                    0 -> 49
                    1 -> 49
                    2 -> 1
                    3 -> 90
                    4 -> 49
                    5 -> 81
                    else -> 7
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
