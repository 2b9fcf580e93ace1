/*
 * On each call, sends the first decoded constant through the receiver's send method. The constant
 * is decoded once, during companion initialization, from one packed argument.
 */
package com.jetbrains.toolbox

class SelfApiStartLambda(private val receiver: SelfApi) {
    suspend operator fun invoke(it: Unit) {
        receiver.send(strings[0])
    }

    companion object {
        private val strings = buildList<String> {
            // One call fills the list, and invoke reads only index 0.
            addPacked(packed = "", firstLength = 13, key = 32)
        }.toTypedArray()

        // Each entry after the first is preceded by its length, stored as a char.
        private fun MutableList<String>.addPacked(packed: String, firstLength: Int, key: Int) {
            var length = firstLength
            var start = 0
            while (true) {
                add(decodeString(key, packed.substring(start, start + length).toXorChars()))
                start += length
                // The loop exits when the read position reaches the end of packed, so no empty
                // trailing segment is added.
                if (start >= packed.length) break
                length = packed[start].code
                start++
            }
        }

        private fun String.toXorChars(): CharArray =
            toCharArray().apply {
                // Only single-char segments get this extra XOR, before decodeString.
                if (size < 2) this[0] = this[0].code.xor(0x36).toChar()
            }

        private fun decodeString(key: Int, chars: CharArray): String = String(chars.mapIndexed { i: Int, char: Char ->
            val keyCode = when (i % 7) {
                0 -> 99
                1 -> 106
                2 -> 66
                3 -> 84
                4 -> 57
                5 -> 6
                else -> 54
            }
            char.code.xor(keyCode.xor(key)).toChar()
        }.toCharArray()).intern()
    }
}
