/*
 * Converts a FeedEntry with ApiRequestFactory.toResponse and passes the result to the handler's a
 * method. Its companion string table is decoded once at class initialization, in the same way as
 * in the sibling lambdas.
 */
package com.jetbrains.toolbox.interop.nativegui

import c.a.a.Cy
import com.jetbrains.toolbox.FeedEntry

internal class ProgressStateLambda(private val handler: Cy) {
    suspend operator fun invoke(event: FeedEntry) {
        // Conversion runs before the handler call, so the handler receives the converted value and
        // never the raw feed entry.
        val request = ApiRequestFactory.toResponse(event)
        handler.a(request)
    }
    companion object {
        // Encoded string table: parts are split by length-prefix characters, then unmasked per character
        private val messages: Array<String> = run {
            val decoded = Array(2) { "" }
            var count = 0
            val encoded = ""
            val length = encoded.length
            var partLength = '/'.code
            var position = -1
            while (true) {
                position++
                decoded[count++] = decodeChars(107, maskedChars(encoded.substring(position, position + partLength)))
                position += partLength
                // The loop stops once the position reaches or passes the end of the encoded
                // string. Each pass fills one slot, so more than two parts would overrun the
                // array.
                if (position >= length) {
                    break
                }
                partLength = encoded[position].code
            }
            decoded
        }

        private fun maskedChars(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        private fun decodeChars(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val extra = when (index % 7) {
                    0 -> 77
                    1 -> 92
                    2 -> 39
                    3 -> 117
                    4 -> 107
                    5 -> 94
                    else -> 25
                }
                // Seed 107 with index 0 gives 107 xor 77 = 38, and index 7 wraps back to that same
                // key.
                val key = seed xor extra
                chars[index] = (chars[index].code xor key).toChar()
            }
            return String(chars).intern()
        }
    }
}
