/*
 * Reads three strings from two fR objects and passes them in a single call to
 * Settings.appendListItem, with the id first, then the key, then the label. The lookup keys come
 * from a five-entry table. The companion object fills that table once, when the class is
 * initialised, by splitting an encoded source into chunks and running each chunk through prepare
 * and then decrypt. invoke reads only entries 0 to 3.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal class PairSetter(private val itemNode: fR, private val idNode: fR) : Lambda<Unit>(1), (Settings) -> Unit {
    companion object {
        private val STRINGS: Array<String> = decodeStrings()

        // Builds the string table from two encoded sections, each with its own key
        private fun decodeStrings(): Array<String> {
            val strings = Array(5) { "" }
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 9
            var index = -1
            // Each pass of the outer loop starts a chunk with key 105. Once the first section runs
            // out, the inner loop switches to key 53 and stage 0, so every chunk of the second
            // section is decoded with the other key.
            outer@ while (true) {
                var key = 105
                index++
                var chunk = source.substring(index, index + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decrypt(key, prepare(chunk))
                    when (stage) {
                        0 -> {
                            strings[count++] = decoded
                            index += chunkLength
                            if (index >= length) {
                                break@outer
                            }
                            // Every chunk after the first is preceded by one character whose code
                            // is that chunk's length; the index++ that follows skips this length
                            // character.
                            chunkLength = source[index].code
                        }
                        else -> {
                            strings[count++] = decoded
                            index += chunkLength
                            if (index < length) {
                                chunkLength = source[index].code
                                continue@outer
                            }
                            // Resetting index to -1 lets the following index++ start the second
                            // section at position 0, with 9 as its first chunk length.
                            source = ""
                            length = source.length
                            chunkLength = 9
                            index = -1
                        }
                    }
                    key = 53
                    index++
                    chunk = source.substring(index, index + chunkLength)
                    stage = 0
                }
            }
            return strings
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only a one-character chunk gets this extra XOR with 0x4d before decrypt; longer
                // chunks pass through unchanged.
                chars[0] = (chars[0].code xor 0x4d).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Masks repeat every 7 positions and are XORed with the key. For example, position
                // 8 gives 8 % 7 = 1 and mask 17, so with key 105 that character is XORed with 105
                // xor 17 = 120.
                val mask = when (i % 7) {
                    0 -> 102
                    1 -> 17
                    2 -> 102
                    3 -> 89
                    4 -> 11
                    5 -> 52
                    else -> 77
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(settings: Settings) {
        // Only this value goes through toElement, so that the key and label lookups below run on
        // it, while the id is read from idNode directly.
        val value = itemNode.a(STRINGS[3]).toElement()
        val id = idNode.a(STRINGS[0]).asString()
        val key = value.a(STRINGS[1]).asString()
        val label = value.a(STRINGS[2]).asString()
        settings.appendListItem(id, key, label)
    }
}
