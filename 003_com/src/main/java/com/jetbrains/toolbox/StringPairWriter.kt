/*
 * Unlike the Settings setters, this function is invoked with an fR. On each call it calls that
 * object's two-argument a twice: first with table entry 2 and firstValue, then with entry 0 and
 * secondValue. The three-entry table is built once from length-prefixed chunks decoded with key
 * 30, starting with a 10-character chunk.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal class StringPairWriter(private val firstValue: String, private val secondValue: String) : Lambda<Unit>(1), (fR) -> Unit {
    companion object {
        private val STRINGS: Array<String> = decodeStrings()

        // Builds the string table from length-prefixed encoded chunks
        private fun decodeStrings(): Array<String> {
            val strings = Array(3) { "" }
            var count = 0
            val source = ""
            val length = source.length
            var chunkLength = 10
            var index = -1
            while (true) {
                index++
                val decoded = decrypt(30, prepare(source.substring(index, index + chunkLength)))
                strings[count++] = decoded
                index += chunkLength
                if (index >= length) {
                    break
                }
                // Each later chunk length is the code of the character at the new index, and the
                // loop's index++ then skips that character.
                chunkLength = source[index].code
            }
            return strings
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-character chunk gets the extra XOR with 3.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // For example, position 6 falls to the else branch and uses mask 3, so with key 30
                // that character is XORed with 30 xor 3 = 29.
                val mask = when (i % 7) {
                    0 -> 14
                    1 -> 102
                    2 -> 35
                    3 -> 121
                    4 -> 89
                    5 -> 109
                    else -> 3
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(node: fR) {
        node.a(STRINGS[2], firstValue)
        // Entry 1 of the table is never read here.
        node.a(STRINGS[0], secondValue)
    }
}
