/*
 * Builds a lookup key from the input string given to the constructor: apply hashes that input with
 * MessageDigest, hex-encodes the hash through FileCopier.bytesToHex and puts a fixed prefix in
 * front. The algorithm name and the prefix both come from a string table in the companion, which
 * decodeStrings fills once when the class loads.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import java.util.function.Function

class DigestKeyFunction<T, R>(private val input: String) : Function<String, String> {
    /**
     * The argument s is ignored and only the constructor's input is hashed, so one instance always
     * returns the same key.
     */
    override fun apply(s: String): String {
        // A fresh MessageDigest is taken on each call, so no digest state carries over between
        // calls.
        val messageDigest = MessageDigest.getInstance(strings[1])
        messageDigest.update(this.input.toByteArray(Charsets.UTF_8))
        return strings[0] + FileCopier.bytesToHex(messageDigest.digest())
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the encoded blocks into the string table; each entry's length precedes it.
        private fun decodeStrings(): Array<String> {
            val table = Array(5) { "" }
            var count = 0
            val blocks = arrayOf("", "")
            val firstLengths = intArrayOf(11, 53)
            val keys = intArrayOf(86, 50)
            for (block in blocks.indices) {
                val data = blocks[block]
                var chunk = firstLengths[block]
                var pos = -1
                while (true) {
                    // Steps past the length character. For an 11-character first entry, the entry
                    // covers 0..10, the next length is read at 11 and the next entry starts at 12.
                    pos++
                    table[count++] = decode(keys[block], unmask(data.substring(pos, pos + chunk)))
                    pos += chunk
                    if (pos >= data.length) break
                    chunk = data[pos].code
                }
            }
            return table
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 15
                    1 -> 51
                    2 -> 45
                    3 -> 84
                    4 -> 83
                    5 -> 33
                    else -> 44
                }
                // The mask repeats every 7 characters. At index 8, 8 % 7 = 1 picks 51, and with
                // key 86 the character is XORed with 86 xor 51 = 101.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
