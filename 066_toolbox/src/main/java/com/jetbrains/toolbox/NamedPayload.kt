/*
 * Pairs a name with an optional TokenPair. Equality and hashing use both fields, and toString
 * places two fixed texts from the companion table around them. The table is decoded once, when the
 * companion is first used.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.auth.TokenPair

public class NamedPayload(public val name: String, public val payload: TokenPair? = null) {
    override fun toString(): String {
        // The output order is strings[1], name, strings[0], payload. A null payload is rendered by
        // string interpolation as "null".
        return "${strings[1]}$name${strings[0]}$payload"
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // A null payload adds 0, so a name with hash h and no payload gives 31 * h.
        result = 31 * result + (payload?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is NamedPayload) return false

        if (name != other.name) return false
        // Payloads are compared with TokenPair's equals. Two null payloads count as equal.
        if (payload != other.payload) return false

        return true
    }

    private companion object {
        // The encoded block is split into length-prefixed pieces, each decoded with the same key.
        private val strings: Array<String> = run {
            val table = Array(3) { "" }
            val block = ""
            var count = 0
            // The first piece is 16 characters long. Each later length comes from the code of the
            // prefix character that follows the previous piece.
            var length = 16
            var position = 0
            while (true) {
                table[count++] = decodeChars(100, prepareChars(block.substring(position, position + length)))
                position += length
                if (position >= block.length) break
                length = block[position].code
                position++
            }
            table
        }

        // A one-character piece gets its character flipped before decoding.
        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x65).toChar()
            }
            return chars
        }

        // XORs every character with the key and a mask cycling over seven positions.
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // For example, index 7 gives 7 % 7 = 0 and mask 106. With key 100, each character
                // is XORed with 100 xor 106 = 14.
                val mask = when (index % 7) {
                    0 -> 106
                    1 -> 109
                    2 -> 23
                    3 -> 72
                    4 -> 93
                    5 -> 31
                    else -> 101
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
