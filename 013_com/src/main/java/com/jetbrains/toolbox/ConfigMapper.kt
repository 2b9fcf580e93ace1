/*
 * Turns a Zga into an EntryOrdering by reading the entry named by s[1]. That key is decoded once,
 * when the instance is built, and convert only reads s after that.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class ConfigMapper {

    private val s: Array<String> = chunks("", 8).map { decrypt(70, it.toChars()) }.toTypedArray()

    fun convert(source: Zga): EntryOrdering {
        return EntryOrdering(source.Zc(s[1]).asObjectOrEmpty())
    }

    // Strings are stored as length-prefixed chunks, each one XOR-encoded
    private fun chunks(data: String, firstLength: Int): List<String> {
        val result = mutableListOf<String>()
        var length = firstLength
        var index = 0
        while (true) {
            result.add(data.substring(index, index + length))
            index += length
            if (index >= data.length) {
                return result
            }
            length = data[index].code
            index++
        }
    }

    private fun String.toChars(): CharArray {
        val chars = toCharArray()
        if (chars.size < 2) {
            // A single-character chunk gets an extra XOR with 0x16 before decrypt applies its own
            // masks.
            chars[0] = (chars[0].code xor 0x16).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 9
                1 -> 7
                2 -> 73
                3 -> 33
                4 -> 16
                5 -> 101
                else -> 22
            }
            // The mask repeats every 7 positions. At index 8, 8 % 7 = 1 picks mask 7, so with key
            // 70 the char is XORed with 70 xor 7 = 65.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
