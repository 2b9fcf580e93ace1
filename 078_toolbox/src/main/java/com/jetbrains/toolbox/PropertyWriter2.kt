/*
 * Writes a key and a value onto a target by calling its a method twice, each time with a property
 * name from a strings table. The table is decoded once, when the companion object initializes,
 * from length-prefixed chunks of a packed string.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class PropertyWriter2(private val key: String,
                               private val value: String
) : (fR) -> Unit {
    override fun invoke(target: fR) {
        // The strings[1] name with key is written before the strings[0] name with value.
        target.a(
            strings[1],
            key
        )
        target.a(
            strings[0],
            value
        )
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the packed string constants of this class.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val length = packed.length
            // After this first chunk of length 10, each chunk is preceded by one char whose code
            // gives its length.
            var chunkLength = '\n'.code
            var offset = -1
            while (true) {
                offset++
                decoded[count++] = decodeString(100, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // One-char chunks are XORed with 0x56 first.
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 65
                    1 -> 44
                    2 -> 45
                    3 -> 34
                    4 -> 94
                    5 -> 104
                    else -> 86
                }
                // With key 100, index 0 uses 100 xor 65 = 37 as its XOR value, and the pattern
                // repeats every 7 chars.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
