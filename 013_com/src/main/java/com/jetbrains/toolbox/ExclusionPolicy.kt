/*
 * Decides whether a key is accepted by inverting ToolManager's matching test, so any key that test
 * matches is rejected and every other key passes.
 */
package com.jetbrains.toolbox

class ExclusionPolicy : ItemFilter() {
    override fun accepts(key: String): Boolean {
        return !ToolManager.Companion.matches(key)
    }

    private companion object {
        private val decodedText = decode(35, unmask(""))

        /**
         * A one-character input is XORed with a fixed mask before decode runs; longer inputs are
         * returned unchanged.
         */
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray(); if (chars.size < 2) chars[0] = (chars[0].code xor 0xb).toChar(); return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each character is XORed with the key combined with a constant picked by its position
            // modulo 7, so the same character decodes differently at different positions.
            for (i in chars.indices) chars[i] = (chars[i].code xor (key xor when (i % 7) {
                0 -> 99; 1 -> 50; 2 -> 8; 3 -> 26
                4 -> 53; 5 -> 48; else -> 11
            })).toChar()
            return String(chars).intern()
        }
    }
}
