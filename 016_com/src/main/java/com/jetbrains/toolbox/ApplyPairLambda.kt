/*
 * Callback that writes two captured strings into an fR builder. applyPair calls the builder's a
 * method with decoded name strings[0] and first, then with strings[1] and second, always in that
 * order. The names come from a three-slot companion array that is decoded once from a
 * length-prefixed literal.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class ApplyPairLambda(private val first: String, private val second: String) : (fR) -> Unit {
    override fun invoke(builder: fR) = applyPair(builder)

    fun applyPair(builder: fR) {
        builder.a(strings[0], first)
        builder.a(strings[1], second)
    }

    companion object {
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(3)
            // The chunks go to slots 0, 1 and so on in literal order. The first chunk is 14
            // characters long, and each later length is read from the literal itself.
            decodeChunks("", 14, 29, result, 0)
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        // Decodes the length-prefixed chunks of an obfuscated string into consecutive slots
        private fun decodeChunks(encoded: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var offset = -1
            while (true) {
                offset++
                into[count++] = decode(key, encoded.substring(offset, offset + length).toXorChars())
                offset += length
                if (offset >= encoded.length) break
                length = encoded[offset].code
            }
            // The return value is the index after the last filled slot, so a further call can
            // continue filling from there.
            return count
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 105
                    1 -> 72
                    2 -> 60
                    3 -> 34
                    4 -> 100
                    5 -> 108
                    else -> 29
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }

        private fun String.toXorChars() = toCharArray().apply {
            // A single-character chunk gets one more XOR pass
            if (size < 2) {
                this[0] = (this[0].code xor 0x1d).toChar()
            }
        }
    }
}
