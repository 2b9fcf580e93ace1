/*
 * Reads typed values out of an fR by key, returning null whenever the looked-up node fails the
 * checks, so callers can tell absence from a value. The companion builds a private string table
 * once, on first use.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ValueReader {

    fun readString(config: fR, key: String): String? {
        val node = config.a(key)
        // A value comes back only when n() is false and l() is true; otherwise the result is null.
        return if (!node.n() && node.l()) node.asTextOrDefault() else null
    }

    fun readBoolean(config: fR, key: String): Boolean? {
        val node = config.a(key)
        // Unlike readString, this also returns null when a() itself yields null, before n() and
        // m() are consulted.
        return if (node != null && !node.n() && node.m()) node.asBooleanOrDefault() else null
    }

    /**
     * hasKey only forwards to e, without reading the node.
     */
    fun hasKey(config: fR, key: String): Boolean = config.e(key)

    companion object {
        private val strings: Array<String> = buildStrings()

        private fun toMutableChars(s: String): CharArray {
            val chars: CharArray = s.toCharArray()
            if (chars.size < 2) {
                // A single-character string is XORed with 93; longer strings are left for
                // decodeString.
                chars[0] = (chars[0].code xor 93).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // With key 32 at position 4, the mask is 32 xor 88 = 120.
                chars[i] = (chars[i].code xor (key xor when (i % 7) {
                    0 -> 5
                    1 -> 19
                    2 -> 59
                    3 -> 65
                    4 -> 88
                    5 -> 38
                    else -> 93
                })).toChar()
            }
            return String(chars).intern()
        }

        // Two encoded blocks, each a run of chunks where every chunk after the first is prefixed by its length
        private fun buildStrings(): Array<String> {
            val result: Array<String?> = arrayOfNulls<String>(5)
            var idx = 0
            var encoded = ""
            var length = encoded.length
            var chunkSize = 4
            var key = 32
            var i = -1
            var secondBlock = false

            while (true) {
                i++
                result[idx++] = decodeString(key, toMutableChars(encoded.substring(i, i + chunkSize)))
                i += chunkSize
                if (i < length) {
                    chunkSize = encoded[i].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                secondBlock = true
                encoded = ""
                length = encoded.length
                chunkSize = 4
                key = 124
                i = -1
            }
            // Every one of the five slots must have been filled, since a null fails the cast to
            // String.
            return result.map { it as String }.toTypedArray()
        }
    }
}
