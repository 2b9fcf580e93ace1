/*
 * Accepts only directories whose entire name matches a regex made of one decoded constant followed
 * by the constructor's pattern. That pattern is rewritten with a second constant from the same
 * table. The companion decodes its four constants once on first use, and every accept call reads
 * from that shared array.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class DirectoryPrefixFilter(pattern: String) : FileFilter {
    internal final val pattern: String

    override fun accept(file: File): Boolean {
        // The leading constant strings[3] is placed in front of the rewritten pattern.
        // Regex.matches then requires the combined expression to cover the whole file name. Like
        // the other filter, it compiles a new Regex on every call.
        return file.isDirectory()
                && Regex(
            strings[3] + this.pattern.replace("", strings[2])
        )
            .matches(file.getName())
    }

    init {
        this.pattern = pattern
    }

    private companion object {
        val strings: Array<String> = decodeStrings()

        // Decodes the encoded string constants in two segments.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(4)
            var count = 0
            var source = ""
            var length = "".length
            var chunkLength = 9
            var position = -1
            // Decoding runs in two segments. The first segment is decoded with key 5. When it is
            // used up, the source, its length and the first chunk length (2) are replaced, and the
            // rest is decoded with key 109. The segment flag stays 0 from then on, so the method
            // returns only after the second segment ends.
            outer@ while (true) {
                var key = 5
                position++
                var chunk = source.substring(position, position + chunkLength)
                var segment = -1
                while (true) {
                    val value = decode(key, prepareChars(chunk))
                    if (segment == 0) {
                        decoded[count++] = value
                        position += chunkLength
                        if (position >= length) {
                            @Suppress("UNCHECKED_CAST")
                            return decoded as Array<String>
                        }
                        chunkLength = source[position].code
                    } else {
                        decoded[count++] = value
                        position += chunkLength
                        if (position < length) {
                            chunkLength = source[position].code
                            // More chunks remain in the first segment, so the outer loop restarts
                            // with key 5 and segment -1 rather than falling through to the second
                            // key.
                            continue@outer
                        }
                        source = ""
                        length = "".length
                        chunkLength = 2
                        position = -1
                    }
                    key = 109
                    position++
                    chunk = source.substring(position, position + chunkLength)
                    segment = 0
                }
            }
        }

        /**
         * Only a one-character chunk gets an extra XOR with 0x12 before the shared per-index
         * masking in decode. Longer chunks pass through unchanged.
         */
        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x12).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // At index 3, mask 55 applies, and with key 5 the character is XORed with 5 xor 55
                // = 50.
                val mask = when (index % 7) {
                    0 -> 14
                    1 -> 47
                    2 -> 5
                    3 -> 55
                    4 -> 70
                    5 -> 48
                    else -> 18
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern makes each decoded constant share the JVM string-pool instance of any equal
            // string.
            return String(chars).intern()
        }
    }
}
