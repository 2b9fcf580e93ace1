/*
 * Wraps a single string key as a Guard subtype, so equality and hashing depend on that key alone.
 * The companion builds a string table on initialization from two encoded blocks, each cut into
 * length-prefixed chunks and decoded with its own starting length and key. toString takes its
 * prefix from entry 4 of that table. The static write lets Guard.write emit the base fields first,
 * then writes the key at index 0.
 */
package com.jetbrains.toolbox

import c.b.Gq
import c.b.b.GB
import c.b.c.Hb

@Gq
public data class SingleKey(public final val key: kotlin.String) : Guard() {
    override fun toString(): kotlin.String = strings[4] + key + ""

    /**
     * Uses only the key's hash, which matches equals comparing only the key.
     */
    override fun hashCode(): kotlin.Int = key.hashCode()

    override fun equals(other: kotlin.Any?): kotlin.Boolean {
        if (this === other) return true
        if (other !is SingleKey) return false
        return (key == other.key)
    }

    public companion object {
        // Two encoded blocks; the first chunk length is given, every following chunk is prefixed by its length
        private val strings: kotlin.Array<kotlin.String?> = run {
            val decoded = kotlin.arrayOfNulls<kotlin.String>(6)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 10
            var position = -1
            var key = 79
            var lastBlock = false
            while (true) {
                // Starting at -1 puts the first chunk at 0; later passes step over the chunk's
                // length character.
                position++
                decoded[count++] = decode(key, xorWith(encoded.substring(position, position + chunkLength).toCharArray()))
                position += chunkLength
                if (position < length) {
                    // The character code after each chunk sets the length of the next chunk.
                    chunkLength = encoded[position].code
                    continue
                }
                // The second end of a block stops the loop; the first end switches to the second
                // block with length 36 and key 72.
                if (lastBlock) break
                encoded = ""
                length = encoded.length
                chunkLength = 36
                position = -1
                key = 72
                lastBlock = true
            }
            decoded
        }

        @JvmStatic
        public fun write(`$self_`: SingleKey, output: Hb, serialDesc: GB): kotlin.Unit {
            Guard.write(`$self_`, output, serialDesc)
            output.a(serialDesc, 0, `$self_`.key)
        }

        private fun xorWith(chars: kotlin.CharArray): kotlin.CharArray {
            // Only single-character chunks are xored with an extra constant.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 'w'.code).toChar()
            }
            return chars
        }

        private fun decode(_key: kotlin.Int, chars: kotlin.CharArray): kotlin.String {
            val array: kotlin.CharArray = chars
            val key: kotlin.Int = _key
            val count: kotlin.Int = array.size
            for (index in 0 until count) {
                array[index] = run {
                   // The mask cycles by index % 7 and is combined with the key. For example, index
                   // 7 uses mask 47; key 79 gives an effective xor of 96, and key 72 gives 103.
                   val mask: kotlin.Int = when (index % 7) {
                        0 -> 47
                        1 -> 17
                        2 -> 110
                        3 -> 49
                        4 -> 69
                        5 -> 23
                        else -> 119
                    }
                    array[index].code xor (key xor mask)
                }.toChar()
            }
            val result = kotlin.text.String(array)
            // Returns the interned instance, so repeated texts share storage.
            return result.intern()
        }

    }
}
