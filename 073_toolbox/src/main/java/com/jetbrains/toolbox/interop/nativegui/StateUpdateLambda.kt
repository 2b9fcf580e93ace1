/*
 * Hands an already mapped ApiRequest to the handler's a method unchanged and does no conversion of
 * its own. The companion decodes a two-entry string table once, at class initialization.
 */
package com.jetbrains.toolbox.interop.nativegui

import c.a.a.Cy

internal class StateUpdateLambda(private val handler: Cy) {
    suspend operator fun invoke(mapped: ApiRequest) {
        handler.a(mapped)
    }
    companion object {
        // Encoded string table: parts are split by length-prefix characters, then unmasked per character
        private val messages: Array<String> = run {
            val decoded = Array(2) { "" }
            var count = 0
            val encoded = ""
            val length = encoded.length
            // The first part is 10 characters long, the code of '\n'. Later lengths come from the
            // prefix characters between parts.
            var partLength = '\n'.code
            var position = -1
            while (true) {
                position++
                decoded[count++] = decodeChars(126, maskedChars(encoded.substring(position, position + partLength)))
                position += partLength
                if (position >= length) {
                    break
                }
                partLength = encoded[position].code
            }
            decoded
        }

        private fun maskedChars(part: String): CharArray {
            val chars = part.toCharArray()
            // A part shorter than two characters has its single character XORed with 0x7b before
            // the cyclic key is applied.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7b).toChar()
            }
            return chars
        }

        private fun decodeChars(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val extra = when (index % 7) {
                    0 -> 5
                    1 -> 12
                    2 -> 14
                    3 -> 99
                    4 -> 110
                    5 -> 9
                    else -> 123
                }
                // For seed 126 at index 6 the key is 126 xor 123 = 5, and the seven-step cycle
                // then starts again at index 7.
                val key = seed xor extra
                chars[index] = (chars[index].code xor key).toChar()
            }
            return String(chars).intern()
        }
    }
}
