/*
 * Looks up a string on the captured fR using table entry 0. It then passes that string, the
 * constant entry 2 and the captured flag to Settings.setProfileValue. The three-entry table is
 * built once, at class initialisation, from length-prefixed chunks that are all decoded with key
 * 66, starting with a 9-character chunk; entry 1 is never read.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal class ProviderFlagWriter(private val node: fR, private val flag: Boolean) : Lambda<Unit>(1), (Settings) -> Unit {
    companion object {
        private val STRINGS: Array<String> = decodeStrings()

        // Builds the string table from length-prefixed encoded chunks
        private fun decodeStrings(): Array<String> {
            val strings = Array(3) { "" }
            var count = 0
            val source = ""
            val length = source.length
            var chunkLength = 9
            var index = -1
            while (true) {
                index++
                val decoded = decrypt(66, prepare(source.substring(index, index + chunkLength)))
                strings[count++] = decoded
                index += chunkLength
                if (index >= length) {
                    break
                }
                // Each later chunk length is read from the character at the new index, and the
                // loop's index++ then skips that character.
                chunkLength = source[index].code
            }
            return strings
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-character chunk gets the extra XOR with 0x4a.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // For example, position 0 uses mask 19, so with key 66 that character is XORed
                // with 66 xor 19 = 81.
                val mask = when (i % 7) {
                    0 -> 19
                    1 -> 33
                    2 -> 7
                    3 -> 74
                    4 -> 79
                    5 -> 41
                    else -> 74
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(settings: Settings) {
        settings.setProfileValue(node.a(STRINGS[0]).asString(), STRINGS[2], flag)
    }
}
