/*
 * Sends two named settings to an fR through its a method: the boolean and the fN value given at
 * construction. Both names come from a three-entry string table decoded when the class is
 * initialized.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

class ConfigureFlag(private val enabled: Boolean, private val value: fN) : (fR) -> Unit {
    override fun invoke(r: fR) {
        configure(r)
    }

    fun configure(r: fR) {
        r.a(strings[0], enabled)
        r.a(strings[1], value)
    }

    companion object {
        // Decoded string table, built when the class is initialized
        private val strings: Array<String> = run {
            val encoded = ""
            val table = Array(3) { "" }
            var index = 0
            var chunkLength = 7
            var offset = -1
            while (true) {
                offset++
                table[index++] = decode(35, mask(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) break
                chunkLength = encoded[offset].code
            }
            table
        }

        /**
         * Only a one-char chunk is changed here: its single char is XORed with 0x4e before decode
         * runs.
         */
        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4e).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a salt chosen by its index mod 7. With key 35, the char
         * at index 0 is XORed with 35 xor 19 = 48.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 19
                    1 -> 56
                    2 -> 54
                    3 -> 91
                    4 -> 93
                    5 -> 89
                    else -> 78
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
