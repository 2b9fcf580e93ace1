/*
 * Holds an algorithm name and a value as an immutable pair, with equality and hashing over both
 * fields. Its text form is built from a table of strings that the companion object decodes once,
 * when the class loads.
 */
package com.jetbrains.toolbox

class CipherSpec(val algorithm: String, val value: String) {

    /**
     * The fourth decoded string goes before the algorithm and the second goes between the
     * algorithm and the value.
     */
    override fun toString(): String = strings[3] + algorithm + strings[1] + value + ""

    override fun hashCode(): Int {
        // Uses the usual multiplier 31 over both fields, so specs that are equal under equals
        // always hash alike.
        return algorithm.hashCode() * 31 + value.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // The same instance is equal at once; otherwise both fields must match on another
        // CipherSpec.
        if (this !== other) {
            if (!(other is CipherSpec && algorithm == other.algorithm && value == other.value))
                return false
        }
        return true
    }

    companion object {
        private val strings: Array<String>

        init {
            // Both decodeAll calls append to this list in order, and toString picks its entries by
            // that order.
            val decoded = ArrayList<String>(4)
            decodeAll("", 48, 5, decoded)
            decodeAll("", 106, 3, decoded)
            strings = decoded.toTypedArray()
        }

        // Splits a packed literal into length-prefixed pieces and decodes each one.
        private fun decodeAll(packed: String, key: Int, firstLength: Int, out: MutableList<String>) {
            var length = firstLength
            var pos = 0
            while (true) {
                out.add(decode(key, prepare(packed.substring(pos, pos + length))))
                pos += length
                if (pos >= packed.length) break
                // After each piece, the char at the next position gives the length of the
                // following piece and is then skipped.
                length = packed[pos].code
                pos++
            }
        }

        private fun prepare(piece: String): CharArray {
            val chars = piece.toCharArray()
            if (chars.size < 2) {
                // A piece of a single char gets one extra xor before the shared decode step.
                chars[0] = (chars[0].code xor 0x62).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with period 7 over the char index and is xored with the key. For
                // example, index 8 uses the mask for index 1.
                val mask = when (index % 7) {
                    0 -> 57
                    1 -> 82
                    2 -> 47
                    3 -> 36
                    4 -> 50
                    5 -> 111
                    else -> 98
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
