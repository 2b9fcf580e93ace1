/*
 * Exposes a fixed message as a no-argument function. The text is computed once, when the object is
 * first initialized, by running unmask and then decode with seed 100. Every invoke returns that
 * cached string.
 */
package com.jetbrains.toolbox

internal object InternalFeedMessage : () -> String {
    private val message: String = decode(100, unmask(""))
    override fun invoke(): String {
        return message
    }

    // Masks a single-character literal before the positional XOR pass.
    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x67).toChar()
        }
        return chars
    }

    // Reverses the positional XOR masking applied to string literals.
    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Keys repeat every seven characters, and each character is XORed with seed xor key;
            // for example, index 8 maps to 8 % 7 = 1, key 121, giving 100 xor 121 = 29.
            val key = when (index % 7) {
                0 -> 19
                1 -> 121
                2 -> 40
                3 -> 11
                4 -> 48
                5 -> 8
                else -> 103
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
