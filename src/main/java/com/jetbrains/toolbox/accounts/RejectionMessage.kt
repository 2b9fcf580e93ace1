/*
 * Builds a message string by putting a fixed prefix before the throwable's message. The prefix is
 * computed once, when the companion object is initialised, by passing a string through toKeyChars
 * and then through decode with seed 124.
 */
package com.jetbrains.toolbox.accounts

internal class RejectionMessage(private val t: Throwable) : () -> String {
    /**
     * If t.message is null, the string template inserts the text "null".
     */
    override fun invoke(): String = "${prefix}${t.message}"
    private companion object {
        val prefix: String = decode(124, toKeyChars(""))

        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x01).toChar()
            }
            return chars
        }

        // XORs every char with the seed and a key that repeats every 7 chars
        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 101
                    1 -> 13
                    2 -> 94
                    3 -> 95
                    4 -> 18
                    5 -> 57
                    else -> 1
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

}
