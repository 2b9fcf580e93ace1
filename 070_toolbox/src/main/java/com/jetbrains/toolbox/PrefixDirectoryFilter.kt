/*
 * Accepts only directories whose whole name matches a regular expression made of a leading decoded
 * part followed by the constructor's pattern, with another decoded piece substituted in. The
 * companion fills a four-entry table once at class load from two encoded blocks. accept reads
 * entries 2 and 0 of that table on every call.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class PrefixDirectoryFilter(val pattern: String) : FileFilter {
    companion object {
        // Pattern parts are kept encoded and decoded when the class is loaded
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var encoded = ""
            var encodedLength = "".length
            var chunkLength = 2
            var index = -1
            var key = 114
            var secondBlock = false
            while (true) {
                index++
                result[count++] = decode(key, prepare(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                // Chunk lengths come from the character after each chunk. When the first block
                // runs out, the second block starts again at index -1 with chunk length 2 and key
                // 82 instead of 114.
                if (index < encodedLength) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (secondBlock) {
                    return result as Array<String>
                }
                // The second block uses another key
                encoded = ""
                encodedLength = "".length
                chunkLength = 2
                index = -1
                key = 82
                secondBlock = true
            }
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x76).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask =
                    when (i % 7) {
                        0 -> 111
                        1 -> 46
                        2 -> 56
                        3 -> 10
                        4 -> 42
                        5 -> 4
                        else -> 118
                    }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun accept(pathname: File): Boolean {
        // A new Regex is compiled per call, and matches needs the whole name to fit, so strings[2]
        // must match from the name's first character.
        return pathname.isDirectory && pathname.name.matches(
            Regex(
                strings[2] +
                    pattern.replace("", strings[0]),
            ),
        )
    }
}
