/*
 * On each call, dispatches an error response to the receiver's state holder, with two decoded
 * constants and the passed string as the third argument. The constants are decoded once, when the
 * companion is initialized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.buildErrorResponse

class SelfApiSendStringLambda(private val receiver: SelfApi) {
    suspend operator fun invoke(it: String) {
        receiver.stateHolder
            .dispatch(buildErrorResponse(strings[3], strings[1], it))
    }

    companion object {
        /**
         * Entries from both calls share one list, so strings[1] and strings[3] are counted across
         * both calls.
         */
        private val strings = buildList<String> {
            addPacked(packed = "", firstLength = 10, key = 23)
            addPacked(packed = "", firstLength = 47, key = 6)
        }.toTypedArray()

        // Each entry after the first is preceded by its length, stored as a char.
        private fun MutableList<String>.addPacked(packed: String, firstLength: Int, key: Int) {
            var length = firstLength
            var start = 0
            while (true) {
                add(decodeString(key, packed.substring(start, start + length).toXorChars()))
                start += length
                // Reading stops when the next segment would begin at or past the end of packed.
                if (start >= packed.length) break
                length = packed[start].code
                start++
            }
        }

        private fun String.toXorChars(): CharArray =
            toCharArray().apply {
                // A segment of length one has its only char XORed before the positional mask is
                // applied.
                if (size < 2) this[0] = this[0].code.xor(0x6b).toChar()
            }

        private fun decodeString(key: Int, chars: CharArray): String = String(chars.mapIndexed { i: Int, char: Char ->
            val keyCode = when (i % 7) {
                0 -> 6
                1 -> 91
                2 -> 73
                3 -> 3
                4 -> 8
                5 -> 73
                else -> 107
            }
            char.code.xor(keyCode.xor(key)).toChar()
        }.toCharArray()).intern()
    }
}
