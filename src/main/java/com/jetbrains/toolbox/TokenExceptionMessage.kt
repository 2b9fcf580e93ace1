/*
 * Builds an error message from a shared prefix followed by the wrapped throwable's message. The
 * companion decodes that prefix once, with seed 23, and every instance reuses it. Each invoke
 * reads the throwable's message again.
 */
package com.jetbrains.toolbox

internal class TokenExceptionMessage(private val tokenException: Throwable) : () -> String {
    override fun invoke(): String {
        // A Kotlin string template renders a null message as the text "null", so the result is
        // never null.
        return "${messagePrefix}${tokenException.message}"
    }

    companion object {
        private val messagePrefix = decode(23, unmask(""))

        // Masks a single-character literal before the positional XOR pass.
        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x01).toChar()
            }
            return chars
        }

        // Reverses the positional XOR masking applied to string literals.
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Uses the same seven-step cycle as InternalFeedMessage but with different keys;
                // for example, index 3 gives 23 xor 92 = 75.
                val key = when (index % 7) {
                    0 -> 102
                    1 -> 105
                    2 -> 88
                    3 -> 92
                    4 -> 71
                    5 -> 89
                    else -> 1
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
