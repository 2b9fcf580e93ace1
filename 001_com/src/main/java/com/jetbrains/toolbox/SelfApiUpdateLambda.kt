/*
 * Passes a decoded constant and the snapshot to receiver.update, then reports session flags as
 * true. The constant is decoded once, during companion initialization.
 */
package com.jetbrains.toolbox

class SelfApiUpdateLambda(private val receiver: SelfApi) {
    suspend operator fun invoke(it: TaskSnapshot) {
        // The cast throws ClassCastException unless the snapshot is a Guard.
        receiver.update(strings[1], it as Guard)
        // Runs only after update returns, so it is skipped if update or the cast throws.
        receiver.statistics.reportSessionFlags(true)
    }

    companion object {
        private val strings = buildList<String> {
            // One call fills the list, and invoke reads index 1.
            addPacked(packed = "", firstLength = 10, key = 41)
        }.toTypedArray()

        // Each entry after the first is preceded by its length, stored as a char.
        private fun MutableList<String>.addPacked(packed: String, firstLength: Int, key: Int) {
            var length = firstLength
            var start = 0
            while (true) {
                add(decodeString(key, packed.substring(start, start + length).toXorChars()))
                start += length
                if (start >= packed.length) break
                length = packed[start].code
                start++
            }
        }

        private fun String.toXorChars(): CharArray =
            toCharArray().apply {
                // A one-char segment has its char XORed here before the positional mask.
                if (size < 2) this[0] = this[0].code.xor(0x3d).toChar()
            }

        private fun decodeString(key: Int, chars: CharArray): String = String(chars.mapIndexed { i: Int, char: Char ->
            val keyCode = when (i % 7) {
                0 -> 56
                1 -> 85
                2 -> 81
                3 -> 37
                4 -> 90
                5 -> 6
                else -> 61
            }
            char.code.xor(keyCode.xor(key)).toChar()
        }.toCharArray()).intern()
    }
}
