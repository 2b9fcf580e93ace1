/*
 * Receives a string and sends it through the captured Messenger. The call uses table entry 3 as
 * its first argument and an object built from two pairs: entry 2 with the current
 * outer.session.id(), and entry 1 with the received value. The four-entry table is built once, at
 * class initialisation, from two encoded sections. The first section uses key 90 and starts with a
 * 2-character chunk; the second uses key 48 and starts with an 8-character chunk. Entry 0 is never
 * read.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class StringValueSetter(private val outer: Messenger) : Lambda<Unit>(1), (String) -> Unit {
    companion object {
        private val STRINGS: Array<String> = decodeStrings()

        // Builds the string table from two encoded sections, each with its own key
        private fun decodeStrings(): Array<String> {
            val strings = Array(4) { "" }
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 2
            var index = -1
            // The outer loop decodes first-section chunks with key 90. When that section ends, the
            // inner loop switches to key 48 and stage 0 and decodes the rest of the chunks from
            // the second section.
            outer@ while (true) {
                var key = 90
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
                            // The next chunk's length is the code of the character at the new
                            // index, and the index++ below skips that character.
                            chunkLength = source[index].code
                        }
                        else -> {
                            strings[count++] = decoded
                            index += chunkLength
                            if (index < length) {
                                chunkLength = source[index].code
                                continue@outer
                            }
                            // Resetting index to -1 lets the next index++ start the second section
                            // at position 0, with 8 as its first chunk length.
                            source = ""
                            length = source.length
                            chunkLength = 8
                            index = -1
                        }
                    }
                    key = 48
                    index++
                    chunk = source.substring(index, index + chunkLength)
                    stage = 0
                }
            }
            return strings
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-character chunk gets the extra XOR with 0x63.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x63).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // For example, position 1 uses mask 117, which gives 90 xor 117 = 47 for
                // first-section chunks and 48 xor 117 = 69 for second-section chunks.
                val mask = when (i % 7) {
                    0 -> 17
                    1 -> 117
                    2 -> 48
                    3 -> 47
                    4 -> 113
                    5 -> 88
                    else -> 99
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(value: String) {
        // The session id is read on every call, so each message carries the id current at the time
        // it is sent.
        outer.send(STRINGS[3], objectOf(STRINGS[2] to outer.session.id(), STRINGS[1] to value))
    }
}
