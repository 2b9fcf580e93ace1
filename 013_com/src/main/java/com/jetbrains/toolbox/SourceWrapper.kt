/*
 * Adapts a Zga source to ItemSource. The items come from FileVerifier.readEntries. The size comes
 * from NumberParser.toLong, applied to the value stored under KEY with 0 as its second argument.
 * KEY is built once from a packed string by XORing each char with 41 and with a mask chosen by
 * position modulo 7.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class SourceWrapper internal constructor(internal val source: Zga) : ItemSource {
    override fun getItems(): List<AlgorithmValue> = FileVerifier.readEntries(source)

    override fun getSize(): Long = NumberParser.toLong(source.Zc(KEY), 0)

    companion object {
        private val KEY = getString(41, toChars(""))

        private fun getString(key: Int, chars: CharArray): String {
            var index = 0
            while (index < chars.size) {
                chars[index] = (chars[index].code xor (key xor when (index % 7) {
                    0 -> 50
                    1 -> 100
                    2 -> 101
                    3 -> 50
                    4 -> 78
                    5 -> 3
                    else -> 63
                })).toChar()
                index += 1
            }
            return String(chars).intern()
        }

        private fun toChars(string: String): CharArray {
            val chars = string.toCharArray()
            // A one-character input is XORed with 63 first, before the main pass.
            if (chars.size < 2)
                chars[0] = (chars[0].code xor 63).toChar()
            return chars
        }
    }
}
