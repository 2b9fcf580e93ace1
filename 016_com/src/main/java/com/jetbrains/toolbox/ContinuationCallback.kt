/*
 * Adapts a Jm callback to a CE continuation. A response resumes the continuation with
 * Result.success. An IOException resumes it with Result.failure, but only when g() returns false.
 * The companion's string table is filled at class load with the same length-prefixed XOR scheme
 * used elsewhere.
 */
package com.jetbrains.toolbox

import b.a.CE
import c.Jk
import c.Jm
import c.Kg
import java.io.IOException

class ContinuationCallback internal constructor(private val continuation: CE) : Jm {
    override fun a(call: Jk, response: Kg) {
        // The response is forwarded without any check on its content.
        this.continuation.a(Result.success(response))
    }

    override fun a(call: Jk, ex: IOException) {
        // When g() is true, the exception is dropped and the continuation is not resumed from
        // here.
        if (!this.continuation.g()) {
            this.continuation.a(Result.failure<Kg>(ex))
        }
    }

    companion object {
        private val strings: Array<String>

        init {
            // Unpacks the encoded string table; every entry after the first carries its length as a prefix char
            val table = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            // A single pass with key 47, whose first entry has length 4.
            var chunk = 4
            var pos = -1
            while (true) {
                pos++
                table[count++] = decode(47, toChars(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= packed.length) break
                chunk = packed[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks get an extra XOR with 0x6a.
                chars[0] = (chars[0].code xor 0x6a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt repeats every seven indices.
                val salt = when (index % 7) {
                    0 -> 64
                    1 -> 112
                    2 -> 66
                    3 -> 32
                    4 -> 69
                    5 -> 59
                    else -> 106
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
