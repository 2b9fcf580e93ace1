/*
 * Accepts only directories whose whole name matches a regular expression built from the
 * constructor's pattern and a piece of text from the companion. The companion rebuilds that text
 * once, when the class is loaded, by cutting an encoded string into chunks and undoing a
 * per-character XOR on each. accept then reads the third decoded entry on every call.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class DirectoryNameFilter(val pattern: String) : FileFilter {
    companion object {
        // Pattern parts are kept encoded and decoded when the class is loaded
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val encodedLength = "".length
            var chunkLength = 4
            var index = -1
            while (true) {
                index++
                result[count++] = decode(82, prepare(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= encodedLength) {
                    break
                }
                // After each chunk, the character that follows it gives the next chunk's length,
                // so the lengths travel inside the encoded text; only the first is fixed at 4.
                chunkLength = encoded[index].code
            }
            return result as Array<String>
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask =
                    when (i % 7) {
                        0 -> 91
                        1 -> 54
                        2 -> 92
                        3 -> 76
                        4 -> 12
                        5 -> 40
                        else -> 63
                    }
                // Each character is XORed with the key combined with a mask that cycles every
                // seven positions, so position 7 reuses the mask of position 0 (91).
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun accept(pathname: File): Boolean {
        // A fresh Regex is compiled on every call, and matches requires the whole name to fit, not
        // just a substring.
        return pathname.isDirectory && pathname.name.matches(
            Regex(
                pattern.replace(
                    "",
                    strings[2],
                ),
            ),
        )
    }
}
