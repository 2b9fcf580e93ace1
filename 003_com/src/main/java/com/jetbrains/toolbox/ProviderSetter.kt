/*
 * Looks up a string on the captured fR using table entry 1 and passes it to
 * Settings.removeProfile. The two-entry table is built once, at class initialisation, from
 * length-prefixed chunks decoded with key 4, starting with a 2-character chunk; entry 0 is never
 * read.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal class ProviderSetter(private val node: fR) : Lambda<Unit>(1), (Settings) -> Unit {
    companion object {
        private val STRINGS: Array<String> = decodeStrings()

        // Builds the string table from length-prefixed encoded chunks
        private fun decodeStrings(): Array<String> {
            val strings = Array(2) { "" }
            var count = 0
            val source = ""
            val length = source.length
            var chunkLength = 2
            var index = -1
            while (true) {
                index++
                val decoded = decrypt(4, prepare(source.substring(index, index + chunkLength)))
                strings[count++] = decoded
                index += chunkLength
                if (index >= length) {
                    break
                }
                // The next chunk's length is the code of the character at the new index, and the
                // loop's index++ then skips that character.
                chunkLength = source[index].code
            }
            return strings
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-character chunk gets the extra XOR with 0x72.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x72).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // For example, position 5 uses mask 127, so with key 4 that character is XORed
                // with 127 xor 4 = 123.
                val mask = when (i % 7) {
                    0 -> 88
                    1 -> 15
                    2 -> 64
                    3 -> 52
                    4 -> 59
                    5 -> 127
                    else -> 114
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(settings: Settings) {
        settings.removeProfile(node.a(STRINGS[1]).asString())
    }
}
