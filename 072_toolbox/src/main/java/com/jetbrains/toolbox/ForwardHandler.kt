/*
 * Passes an incoming fR value unchanged to the router as a result named by the first decoded key.
 * The two-slot key table is decoded once, when the companion is first used, from length-prefixed
 * chunks of an encoded string.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ForwardHandler(private val router: CommandRouter) : (fR) -> Unit {
    override fun invoke(data: fR) {
        handleForward(data)
    }

    fun handleForward(data: fR) {
        // The data object itself is recorded, not a copy or a wrapper map. Only keys[0] is used.
        CommandRouter.addResultStatic(this.router, keys[0], data)
    }

    companion object {
        private val keys: Array<String> = decodeKeys()

        private fun decodeKeys(): Array<String> {
            val result = Array(2) { "" }
            var idx = 0
            val encoded = ""
            val encodedLen = encoded.length
            var chunkSize = 23
            var i = -1
            while (true) {
                i++
                val chunk = encoded.substring(i, i + chunkSize)
                result[idx++] = decryptString(25, toXorCharArray(chunk))
                i += chunkSize
                // i now sits on the next length char, or at or past the end, which stops the loop.
                if (i >= encodedLen) break
                chunkSize = encoded[i].code
            }
            return result
        }

        // Single-character chunks get an extra XOR before decoding.
        private fun toXorCharArray(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk is XORed with 0x5b here, before the masked XOR in
                // decryptString.
                chars[0] = (chars[0].code xor 0x5b).toChar()
            }
            return chars
        }

        // XORs every character with the key and a position-dependent mask.
        private fun decryptString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 100
                    1 -> 58
                    2 -> 95
                    3 -> 114
                    4 -> 32
                    5 -> 14
                    else -> 91
                }
                // For example, index 1 uses mask 58, and with key 25 the char is XORed with 25 xor
                // 58 = 35.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
