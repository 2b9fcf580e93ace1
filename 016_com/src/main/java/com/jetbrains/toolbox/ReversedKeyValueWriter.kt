/*
 * Writes the constructor's key and value into a ConfigBuilder as two string entries, much like
 * KeyValueWriter. It reads field names from its own table in the opposite slot order: the key goes
 * under entry 2 and the value under entry 0. The companion object fills that table once, and all
 * instances share it.
 */
package com.jetbrains.toolbox

import com.lib.json.tree.builder.ConfigBuilder

private class ReversedKeyValueWriter(

    private val key: String,

    private val value: String
)
    : (ConfigBuilder) -> Unit {

    override fun invoke(builder: ConfigBuilder) = write(builder)

    private fun write(builder: ConfigBuilder) {
        // The key entry is put before the value entry, so a builder that keeps insertion order
        // lists them in this order.
        builder.put(strings[2], key)
        builder.put(strings[0], value)
    }

    companion object {

        // Decrypts the string table; every part after the first is preceded by its length
        private val strings: Array<String?> = run {
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val blob = ""
            val length = blob.length
            // The first part is ten characters long; the three slots below must match the number
            // of parts in the blob.
            var partLength = 10
            var index = -1
            while (true) {
                index++
                decoded[count++] = decode(111, toChars(blob.substring(index, index + partLength)))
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
            // Only a one-character part is XORed with 0xc before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xc).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // At i = 6 the else branch gives 12, so with key 111 the character is XORed with
                // 99.
                val mask = when (i % 7) {
                    0 -> 10
                    1 -> 70
                    2 -> 46
                    3 -> 4
                    4 -> 29
                    5 -> 14
                    else -> 12
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
