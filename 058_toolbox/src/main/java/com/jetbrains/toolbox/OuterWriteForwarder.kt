/*
 * Hands a writer to the dispatcher under a key decoded once in the companion. Decoding splits a
 * length-prefixed string into parts, gives single-character parts an extra mask, then XORs each
 * character with the key and a seven-step position mask.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * Accepts the writer and hands it to the dispatcher under a fixed key.
 */
internal class OuterWriteForwarder(private val dispatcher: CommandDispatcher) : Function1<fR, Unit> {

    /**
     * Lets an instance serve wherever a (fR) -> Unit function is expected.
     */
    override fun invoke(writer: fR) = forwardToOuter(writer)

    fun forwardToOuter(writer: fR) {
        dispatcher.add(strings[0], writer)
    }

    companion object {
        private val strings: Array<String> = decode(113, "", 23)

        /**
         * Decrypts the length-prefixed parts of [encrypted]; the first part's length is [firstLength].
         */
        private fun decode(key: Int, encrypted: String, firstLength: Int): Array<String> {
            val parts = mutableListOf<String>()
            var partLength = firstLength
            // Starts at -1 so the first increment lands on 0; each later increment steps past a
            // length character.
            var index = -1
            while (true) {
                index++
                parts.add(decrypt(key, maskSingle(encrypted.substring(index, index + partLength))))
                index += partLength
                if (index >= encrypted.length) break
                // With firstLength 3, the first part is characters 0–2, character 3 holds the next
                // length as its code, and the next part starts at 4.
                partLength = encrypted[index].code
            }
            return parts.toTypedArray()
        }

        // A part of a single character gets an extra mask.
        private fun maskSingle(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x78).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 117
                    1 -> 44
                    2 -> 50
                    3 -> 48
                    4 -> 4
                    5 -> 105
                    else -> 120
                }
                // At position 9, 9 % 7 is 2, so the character is XORed with 113 xor 50.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
