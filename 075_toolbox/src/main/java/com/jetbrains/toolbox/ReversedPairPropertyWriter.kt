/*
 * Writes two properties onto an fR, like PairPropertyWriter but with the constructor taking value
 * first and the value written first, under table entry 1, followed by the key under entry 0.
 * invoke delegates to writeProperties. The three-slot table is decoded once in the companion with
 * its own key and masks.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ReversedPairPropertyWriter(
    private val value: String,
    private val key: String
) : Function1<fR, Unit> {
    override fun invoke(p1: fR) {
        writeProperties(p1)
    }

    fun writeProperties(r: fR) {
        // The write order is reversed relative to PairPropertyWriter; if the receiver keeps
        // insertion order, swapping these calls changes its output.
        r.a(keys[1], value)
        r.a(keys[0], key)
    }

    companion object {
        // Encrypted string table, decoded once on first use
        private val keys: Array<String> = Array(3) { "" }.also {
            // A single pass from slot 0 that must produce no more than 3 chunks.
            decodeChunks(it, 0, "", '\n', 71)
        }

        // Splits a length-prefixed encrypted string into its parts and decodes each into the target array
        private fun decodeChunks(target: Array<String>, start: Int, encoded: String, firstLength: Char, key: Int): Int {
            var count = start
            var index = -1
            var length = firstLength.code
            while (true) {
                // This step-over skips each length character, so length characters never become
                // part of a decoded chunk.
                index++
                target[count++] = decrypt(key, prepare(encoded.substring(index, index + length)))
                index += length
                if (index >= encoded.length) {
                    return count
                }
                length = encoded[index].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // One-character chunks get this extra XOR with 0x3e.
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 100
                    1 -> 111
                    2 -> 113
                    3 -> 124
                    4 -> 47
                    5 -> 50
                    else -> 62
                }
                // With key 71 and i = 0 the mask gives 71 xor 100 = 35; the pattern repeats every
                // 7 characters.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
