/*
 * Builds a fixed string-to-string map once, when the companion object is initialized, from text
 * decoded out of two blocks of length-prefixed chunks. The loop fills fourteen decoded strings,
 * and the map pairs seven of them as key to value.
 */
package com.jetbrains.toolbox

class AliasTable {
    companion object {
        @JvmStatic
        val aliases: Map<String, String> = run {
            // two blocks of length-prefixed chunks, each decoded with its own key
            val decoded = Array(14) { "" }
            var count = 0
            var data = ""
            var key = 0x2c
            var chunkLength = 4
            var start = 0
            var lastBlock = false
            while (true) {
                // Each chunk is passed through toXorChars and then decrypt with the current
                // block's key. The fourteen-slot array must hold every chunk of both blocks.
                decoded[count++] = decrypt(key, toXorChars(data.substring(start, start + chunkLength)))
                start += chunkLength
                if (start < data.length) {
                    chunkLength = data[start].code
                    start++
                    continue
                }
                // After the second block the loop stops; otherwise it restarts on the second block
                // with key 0x76 and a first chunk length of 4.
                if (lastBlock) break
                data = ""
                key = 0x76
                chunkLength = 4
                start = 0
                lastBlock = true
            }
            mapOf<String, String>(decoded[3] to decoded[8],
            decoded[11] to decoded[0],
            decoded[2] to decoded[6],
            decoded[9] to decoded[7],
            decoded[12] to decoded[5],
            decoded[4] to decoded[1],
            decoded[10] to decoded[13])
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a one-character chunk gets this extra XOR with 0x2e before decrypt runs.
                chars[0] = (chars[0].toInt() xor 0x2e).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for ((offset, char) in chars.withIndex()) {
                // The mask repeats every seven positions. For example, with key 0x2c at offset 0,
                // the character is XORed with 0x2c xor 0x05 = 0x29.
                val mask = when (offset % 7) {
                    0 -> 0x05
                    1 -> 0x1f
                    2 -> 0x45
                    3 -> 0x18
                    4 -> 0x3f
                    5 -> 0x02
                    else -> 0x2e
                }
                chars[offset] = (char.toInt() xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
