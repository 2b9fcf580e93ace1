/*
 * Describes a launch with a required LaunchSource, a name that defaults to empty, a PatchMode that
 * defaults to NO_PATCHES and a singleSession flag that defaults to true. The flag is a plain
 * constructor parameter rather than a property, and nothing here stores it or reads it after
 * construction. A companion decodes a three-entry string table when the class is initialized.
 */
package com.jetbrains.toolbox

class LaunchOptions(
    val source: LaunchSource,
    val name: String = "",
    val patchMode: PatchMode = PatchMode.NO_PATCHES,
    singleSession: Boolean = true,
) {
    companion object {
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val blob = ""
            val length = blob.length
            var chunkLength = 7
            var offset = -1

            // Every chunk after the first is preceded by a char holding its length.
            while (true) {
                offset++
                decoded[count++] = decode(125, toXorChars(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // There is only one blob, so the loop ends once the offset reaches its end.
                if (offset >= length) break
                chunkLength = blob[offset].code
            }

            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings = result
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // One-char chunks are first XORed with 0x36.
                chars[0] = (chars[0].toInt() xor 0x36).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Under key 125, char 0 uses the mask 125 xor 15 = 114.
                val k = when (i % 7) {
                    0 -> 15
                    1 -> 106
                    2 -> 12
                    3 -> 109
                    4 -> 109
                    5 -> 118
                    else -> 54
                }
                chars[i] = (chars[i].toInt() xor (key xor k)).toChar()
            }
            return String(chars).intern()
        }
    }
}
