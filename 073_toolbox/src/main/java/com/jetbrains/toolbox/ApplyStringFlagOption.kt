/*
 * Callback that sets a boolean project flag for the captured key, using entry 1 of a two-entry
 * string table as the second argument. At class load, the companion splits a packed string into
 * length-prefixed chunks and XORs each character with the seed combined with a seven-value key
 * cycle.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

private class ApplyStringFlagOption(private val key: String, private val flag: Boolean) : Function1<ToolboxSettings, Unit> {
    override fun invoke(settings: ToolboxSettings) {
        settings.setProjectFlag(key, strings[1], flag)
    }

    companion object {
        // Decoded at class load from packed, masked character data.
        private val strings: Array<String> = Array(2) { "" }.also { unpack("", 2, 48, it, 0) }

        /**
         * The loop fills target starting at start and stops once position runs past the end of
         * packed. It returns the index after the last string written.
         */
        private fun unpack(packed: String, firstLength: Int, seed: Int, target: Array<String>, start: Int): Int {
            var index = start
            var chunkLength = firstLength
            var position = -1
            while (true) {
                position++
                target[index++] = decode(seed, mask(packed.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= packed.length) {
                    return index
                }
                // The character that follows a chunk gives the next chunk's length as its char
                // code.
                chunkLength = packed[position].code
            }
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a chunk of length one gets the extra XOR with 0x55.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x55).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The key depends on the position modulo 7. With seed 48, character 0 uses 48 xor
                // 112 = 64 and character 1 uses 48 xor 77 = 125.
                val key = when (i % 7) {
                    0 -> 112
                    1 -> 77
                    2 -> 20
                    3 -> 56
                    4 -> 17
                    5 -> 122
                    else -> 85
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
