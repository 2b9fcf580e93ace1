/*
 * Pairs two Zga values as a data class, so equality and hashing come from both fields, and prints
 * them with labels from a four-slot table built in the companion object. Two length-prefixed
 * sources fill the table in order: the first uses seed 105 and a starting chunk length of 4, and
 * the second uses seed 35 and length 17.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

data class PathPair(val first: Zga, val second: Zga) {
    companion object {
        // Decodes two tables of length-prefixed, XOR-encoded chunks, each with its own seed.
        private val paramNames: Array<String?> = run {
            val names = arrayOfNulls<String>(4)
            var count = 0
            var source = ""
            var chunkLength = 4
            var position = 0
            while (true) {
                // Position then moves past the chunk, the char code found there sets the next
                // chunk's length, and reaching the end of the source stops the loop.
                names[count++] = decodeString(105, source.substring(position, position + chunkLength).toCharBuffer())
                position += chunkLength
                if (position >= source.length) break
                chunkLength = source[position].code
                position++
            }
            source = ""
            chunkLength = 17
            position = 0
            while (true) {
                names[count++] = decodeString(35, source.substring(position, position + chunkLength).toCharBuffer())
                position += chunkLength
                if (position >= source.length) break
                chunkLength = source[position].code
                position++
            }
            names
        }

        private fun String.toCharBuffer(): CharArray {
            val chars = toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 'o'.code).toChar()
            }
            return chars
        }

        private fun decodeString(seed: Int, chars: CharArray): String {
            var index = 0
            var keySeed = seed
            var buffer = chars
            while (index < buffer.size) {
                buffer[index] = (buffer[index].code xor (keySeed xor when (index % 7) {
                    0 -> 86
                    1 -> 47
                    2 -> 18
                    3 -> 81
                    4 -> 8
                    5 -> 8
                    else -> 111
                })).toChar()
                index += 1
            }
            return String(buffer).intern()
        }
    }

    override fun toString(): String {
        // Only slots 1 and 2 are read: slot 2 comes before first, and slot 1 sits between the two
        // values.
        return paramNames[2] + first + paramNames[1] + second + ""
    }
}
