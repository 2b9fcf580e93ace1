/*
 * Acts as a `by` delegate that hands out a separate MessageDigest on each read. One prototype for
 * the algorithm is made at construction, and each read returns a clone of it. If cloning throws,
 * the failure is logged and a new instance is fetched from MessageDigest.getInstance.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import kotlin.l.BJ
import org.tinylog.kotlin.Logger

class DigestProvider(private val algorithm: String) {
    /**
     * The prototype is built once, so an unknown algorithm name makes the constructor itself
     * throw.
     */
    private val digest = MessageDigest.getInstance(algorithm)

    /**
     * Returning a clone means callers never share one digest's running state.
     */
    operator fun getValue(nothing: Nothing?, property: BJ<*>): MessageDigest = try {
        digest.clone() as MessageDigest
    } catch (e: Throwable) {
        Logger.info("${LOG[1]}$algorithm${LOG[2]}${e.message}")
        MessageDigest.getInstance(algorithm)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val LOG: Array<String> = arrayOfNulls<String>(6).also {
            val next = unpack(it, 0, "", 31, 126)
            unpack(it, next, "", 4, 97)
        } as Array<String>

        // Splits [data] into length-prefixed pieces and decodes each into [target]; returns the next free index.
        private fun unpack(target: Array<String?>, from: Int, data: String, firstLength: Int, key: Int): Int {
            var index = from
            var length = firstLength
            var pos = -1
            while (true) {
                // Each piece after the first is preceded by its length character, which this
                // skips. With firstLength 3 and a six-character input whose fourth character has
                // code 2, the pieces are 0..3 and 4..6.
                pos++
                target[index++] = decode(key, mask(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) return index
                length = data[pos].code
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 102
                    1 -> 2
                    2 -> 109
                    3 -> 30
                    4 -> 7
                    5 -> 14
                    else -> 4
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
