/*
 * Holds a boolean flag paired with a string value as a Guard subtype, with value-based equality
 * and hashing, a text form, and a static write for a serializer output. The companion fills a
 * string table when it is initialized: it cuts chunks out of encoded text and passes each one
 * through xorWith and then decode. toString reads entries from that table. write first lets
 * Guard.write emit the base fields, then adds the flag at index 0 and the value at index 1.
 */
package com.jetbrains.toolbox

import c.b.Gq
import c.b.b.GB
import c.b.c.Hb

@Gq
public data class FlagWithValue(public final val flag: kotlin.Boolean, public final val value: kotlin.String) :
        Guard() {
    override fun toString(): kotlin.String = strings[6] + flag + strings[4] + value + ""

    /**
     * The flag counts as 1 or 0, times 31, plus the value hash. For example, flag true with a
     * value hash of 5 gives 36. Objects that are equal by equals always get the same hash.
     */
    override fun hashCode(): kotlin.Int = ((if (flag) 1 else 0) * 31 + value.hashCode())

    override fun equals(other: kotlin.Any?): kotlin.Boolean {
        if (this === other) return true
        if (other !is FlagWithValue) return false
        // The double negation reduces to "flags equal and values equal".
        return (!((flag == other.flag) != true || value != other.value))
    }

    public companion object {
        // Two encoded blocks; the first chunk length is given, every following chunk is prefixed by its length
        private val strings: kotlin.Array<kotlin.String?> = run {
            val decoded = kotlin.arrayOfNulls<kotlin.String>(8)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 6
            var position = -1
            var key = 120
            var lastBlock = false
            while (true) {
                // Skips the length character that comes before every chunk after the first.
                // Starting at -1 makes the first chunk begin at 0.
                position++
                decoded[count++] = decode(key, xorWith(encoded.substring(position, position + chunkLength).toCharArray()))
                position += chunkLength
                if (position < length) {
                    // The character right after a chunk gives the next chunk's length through its
                    // code.
                    chunkLength = encoded[position].code
                    continue
                }
                // Once the second block is used up, the table is complete.
                if (lastBlock) break
                encoded = ""
                length = encoded.length
                chunkLength = 26
                position = -1
                key = 115
                lastBlock = true
            }
            decoded
        }

        @JvmStatic
        public fun write(`$self_`: FlagWithValue, output: Hb, serialDesc: GB): kotlin.Unit {
            Guard.write(`$self_`, output, serialDesc)
            output.a(serialDesc, 0, `$self_`.flag)
            output.a(serialDesc, 1, `$self_`.value)
        }

        private fun xorWith(chars: kotlin.CharArray): kotlin.CharArray {
            // Only one-character chunks get this extra xor. Longer chunks pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor '\\'.code).toChar()
            }
            return chars
        }

        private fun decode(_key: kotlin.Int, chars: kotlin.CharArray): kotlin.String {
            val array: kotlin.CharArray = chars
            val key: kotlin.Int = _key
            val count: kotlin.Int = array.size
            for (index in 0 until count) {
                array[index] = run {
                   // The mask repeats every 7 indices and is xored with the key. For example,
                   // index 8 uses 8 % 7 = 1, so mask 124; with key 120, each such character is
                   // xored with 4.
                   val mask: kotlin.Int = when (index % 7) {
                        0 -> 11
                        1 -> 124
                        2 -> 54
                        3 -> 77
                        4 -> 8
                        5 -> 23
                        else -> 92
                    }
                    array[index].code xor (key xor mask)
                }.toChar()
            }
            val result = kotlin.text.String(array)
            // Interning lets equal decoded strings share one instance.
            return result.intern()
        }

    }
}
