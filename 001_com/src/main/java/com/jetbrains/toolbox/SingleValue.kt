/*
 * Wraps a single string value as a Guard subtype, and equality and hashing follow that value
 * alone. On initialization, the companion decodes a string table from two encoded blocks: each
 * block is split into chunks whose length comes from the preceding character, and each chunk is
 * passed through xorWith and then decode with that block's key. toString takes its prefix from
 * entry 4. write calls Guard.write for the base fields and then writes the value at index 0.
 */
package com.jetbrains.toolbox

import c.b.Gq
import c.b.b.GB
import c.b.c.Hb

@Gq
public data class SingleValue(public final val value: kotlin.String) : Guard() {
    override fun toString(): kotlin.String = strings[4] + value + ""

    /**
     * Takes only the value's hash, which keeps it consistent with equals.
     */
    override fun hashCode(): kotlin.Int = value.hashCode()

    override fun equals(other: kotlin.Any?): kotlin.Boolean {
        if (this === other) return true
        if (other !is SingleValue) return false
        return (value == other.value)
    }

    public companion object {
        // Two encoded blocks; the first chunk length is given, every following chunk is prefixed by its length
        private val strings: kotlin.Array<kotlin.String?> = run {
            val decoded = kotlin.arrayOfNulls<kotlin.String>(6)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 4
            var position = -1
            var key = 17
            var lastBlock = false
            while (true) {
                // Starting at -1 makes the first chunk begin at 0; later, this step skips the
                // length character.
                position++
                decoded[count++] = decode(key, xorWith(encoded.substring(position, position + chunkLength).toCharArray()))
                position += chunkLength
                if (position < length) {
                    // The next chunk's length is the code of the character right after the current
                    // chunk.
                    chunkLength = encoded[position].code
                    continue
                }
                // The first block ends by loading the second block with length 22 and key 45; the
                // second ending exits.
                if (lastBlock) break
                encoded = ""
                length = encoded.length
                chunkLength = 22
                position = -1
                key = 45
                lastBlock = true
            }
            decoded
        }

        @JvmStatic
        public fun write(`$self_`: SingleValue, output: Hb, serialDesc: GB): kotlin.Unit {
            Guard.write(`$self_`, output, serialDesc)
            output.a(serialDesc, 0, `$self_`.value)
        }

        private fun xorWith(chars: kotlin.CharArray): kotlin.CharArray {
            // The extra xor applies only to chunks of one character.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor '\b'.code).toChar()
            }
            return chars
        }

        private fun decode(_key: kotlin.Int, chars: kotlin.CharArray): kotlin.String {
            val array: kotlin.CharArray = chars
            val key: kotlin.Int = _key
            val count: kotlin.Int = array.size
            for (index in 0 until count) {
                array[index] = run {
                   // The mask is chosen by index % 7 and combined with the key. For example, index
                   // 3 takes 99; with key 17, the character is xored with 114.
                   val mask: kotlin.Int = when (index % 7) {
                        0 -> 39
                        1 -> 25
                        2 -> 110
                        3 -> 99
                        4 -> 27
                        5 -> 106
                        else -> 8
                    }
                    array[index].code xor (key xor mask)
                }.toChar()
            }
            val result = kotlin.text.String(array)
            // Interning makes equal decoded texts share one instance.
            return result.intern()
        }

    }
}
