/*
 * On each call, builds an error response from two decoded constant strings and an empty detail,
 * and dispatches it to the receiver's state holder.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.buildErrorResponse

class SelfApiSendEmptyLambda(private val receiver: SelfApi) {
    suspend operator fun invoke(it: Unit) {
        receiver.stateHolder
            .dispatch(buildErrorResponse(strings[3], strings[2], ""))
    }

    companion object {
        /**
         * Both addPacked calls append to one list, so the indices used in invoke count across both
         * calls in order.
         */
        private val strings = buildList<String> {
            addPacked(packed = "", firstLength = 47, key = 97)
            addPacked(packed = "", firstLength = 6, key = 37)
        }.toTypedArray()

        // Each entry after the first is preceded by its length, stored as a char.
        private fun MutableList<String>.addPacked(packed: String, firstLength: Int, key: Int) {
            var length = firstLength
            var start = 0
            while (true) {
                add(decodeString(key, packed.substring(start, start + length).toXorChars()))
                start += length
                // The loop ends as soon as the read position reaches or passes the end of packed.
                if (start >= packed.length) break
                length = packed[start].code
                start++
            }
        }

        private fun String.toXorChars(): CharArray =
            toCharArray().apply {
                // Only one-character segments get this extra XOR, applied before the positional
                // mask.
                if (size < 2) this[0] = this[0].code.xor(0x1b).toChar()
            }

        private fun decodeString(key: Int, chars: CharArray): String = String(chars.mapIndexed { i: Int, char: Char ->
            val keyCode = when (i % 7) {
                0 -> 57
                1 -> 113
                2 -> 8
                3 -> 72
                4 -> 41
                5 -> 127
                else -> 27
            }
            // Each char is XORed with its table entry, which is itself XORed with key, and the
            // result is interned.
            char.code.xor(keyCode.xor(key)).toChar()
        }.toCharArray()).intern()
    }
}
