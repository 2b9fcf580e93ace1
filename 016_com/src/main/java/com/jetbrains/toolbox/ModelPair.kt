/*
 * Holds two fR values as one value whose equality, hash and text depend on both, in order. equals
 * and hashCode agree because both use first and second only.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ModelPair(val first: fR, val second: fR) {
    override fun toString(): String {
        // Joins table strings around first and second; the trailing "" adds nothing.
        return StringBuilder().append(strings[0]).append(first).append(strings[2]).append(second).append("").toString()
    }

    override fun hashCode(): Int {
        // Order matters: hash codes 2 and 3 give 2 * 31 + 3 = 65, and swapped they give 95.
        return (first.hashCode() * 31 + second.hashCode())
    }

    override fun equals(obj: Any?): Boolean {
        // Identity short-circuits before the field comparison.
        if (this === obj) return true
        if (obj !is ModelPair) return false
        val other = obj
        // Both fields must be equal via their own equals; the pair is not compared as an unordered
        // set.
        return (this.first == other.first
                && this.second == other.second)
    }

    companion object {
        private val strings: Array<String?> = decodeStrings()

        // Builds the string table from two encoded blocks of length-prefixed chunks.
        private fun decodeStrings(): Array<String?> {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 17
            var position = -1
            var key = 28
            var secondBlock = false
            while (true) {
                position++
                result[count++] = decode(key, toChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].toInt()
                    continue
                }
                if (secondBlock) {
                    return result
                }
                data = ""
                length = data.length
                chunkLength = 7
                position = -1
                key = 60
                secondBlock = true
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character chunk is XORed with 0x7f before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x7f).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask chosen by index % 7; the decoded string is
         * interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 37
                    1 -> 54
                    2 -> 4
                    3 -> 35
                    4 -> 25
                    5 -> 87
                    else -> 127
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
