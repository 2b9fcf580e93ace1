/*
 * Implements Jl by forwarding both outcomes of a Jj call to the wrapped CD. A Kf response is
 * passed through r2.d. An IOException is passed through r5.a and then r2.d. The failure path is
 * skipped whenever callback.g() returns true. A companion table of strings is built once, when the
 * companion initializes, from a length-prefixed blob.
 */
package com.jetbrains.toolbox

import b.a.CD

import c.Jj
import c.Jl
import c.Kf

import java.io.IOException

import kotlin.r2
import kotlin.r5

class CallCallback internal constructor(private val callback: CD) : Jl {
    override fun a(call: Jj, response: Kf) {
        callback.a(r2.d(response))
    }

    override fun a(call: Jj, e: IOException) {
        // The failure is dropped, not forwarded, when callback.g() is true.
        if (!callback.g()) callback.a(r2.d(r5.a(e)))
    }

    companion object {
        // Decoded from a length-prefixed blob
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val encrypted = ""
            var length = 4
            var startOffset = 0
            // Each piece after the first is prefixed by one char whose code gives its length; the
            // first piece's length of 4 is fixed. The array has room for 3 entries, so the blob
            // must yield no more than 3 pieces.
            while (true) {
                result[count++] = decryptString(71, toXorChars(encrypted.substr(startOffset, length)))
                startOffset += length
                if (startOffset >= encrypted.length) break
                length = encrypted[startOffset].code
                startOffset++
            }
            result as Array<String>
        }

        /**
         * Each char is xored with key xor a value that repeats every 7 positions, so position 7
         * uses the same value as position 0.
         */
        private fun decryptString(key: Int, chars: CharArray): String {
            chars.indices.forEach { i ->
                val l = key xor when (i % 7) {
                    0 -> 67
                    1 -> 123
                    2 -> 15
                    3 -> 106
                    4 -> 127
                    5 -> 55
                    else -> 52
                }
                chars[i] = (chars[i].code xor l).toChar()
            }
            return String(chars).intern()
        }

        private fun String.substr(start: Int, len: Int): String = substring(start, start + len)

        private fun toXorChars(value: String): CharArray {
            return value.toCharArray().also {
                // A one-char piece gets an extra xor with 52 on its only char before the main
                // decoding.
                if (it.size < 2) {
                    val mask = 52
                    it[0] = (it[0].code xor mask).toChar()
                }
            }
        }
    }
}
