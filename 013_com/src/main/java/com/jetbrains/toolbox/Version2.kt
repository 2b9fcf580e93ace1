/*
 * Holds an immutable major/minor version pair with value equality, a matching hash, and a shared
 * ZERO constant. toString joins two prefix strings with the two numbers; the prefixes come from a
 * small table built once in the companion init.
 */
package com.jetbrains.toolbox

class Version2(val major: Int, val minor: Int) {
    override fun toString(): String {
        val sb = StringBuilder()
        // The output is strings[0], major, strings[1] and minor in that order; the final empty
        // append leaves the text unchanged.
        sb.append(strings[0]).append(this.major)
        sb.append(strings[1]).append(this.minor)
        return sb.append("").toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any object that is not a Version2, including null, is unequal; two versions are equal
        // exactly when both fields match.
        if (other !is com.jetbrains.toolbox.Version2) return false
        return this.major == other.major && this.minor == other.minor
    }

    override fun hashCode(): Int {
        val result = this.major.hashCode()
        // Computes 31 * major + minor with Int wraparound, so (1, 2) hashes to 33; equal versions
        // always produce equal hashes.
        return result * java.lang.Integer.valueOf(31).toInt() + this.minor.hashCode()
    }

    companion object {
        @JvmStatic
        val ZERO: Version2 = Version2(0, 0)

        /**
         * The array is sized to two entries before the init block runs, and the block fills it in
         * place, so this declaration has to come before that block.
         */
        private val strings: kotlin.Array<kotlin.String> = kotlin.Array(2) { "" }

        init {
            var __index = 0
            var __data: kotlin.String = ""
            val __length: kotlin.Int = __data.length
            var __chunkSize: kotlin.Int = 8
            var __offset: kotlin.Int = -1
            // Same chunk walk as in the installer: skip the length character, decode a chunk with
            // seed 65, then read the next length; the starting chunk length is 8.
            do {
                __offset+=1
                strings[__index++] = decodeString(65, toXorChars(__data.substring(__offset , __offset + __chunkSize)))
                __offset+=__chunkSize
                if (__offset >= __length) break
                __chunkSize = __data[__offset].code
            } while(true)
        }

        // Single-character chunks get their character flipped before decoding.
        private fun toXorChars(chunk: kotlin.String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        // XORs every character with the seed and a key that repeats every seven characters.
        private fun decodeString(seed: kotlin.Int, chars: CharArray): kotlin.String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 38
                    1 -> 107
                    2 -> 35
                    3 -> 39
                    4 -> 122
                    5 -> 66
                    else -> 105
                }
                // The key is combined with the seed before it is applied, for example 65 xor 38 =
                // 103 at index 0.
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }


}
