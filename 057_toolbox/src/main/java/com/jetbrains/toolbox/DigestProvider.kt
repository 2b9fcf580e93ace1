/*
 * Serves MessageDigest instances for one algorithm through a Kotlin property delegate. A prototype
 * digest is created in the constructor, so an unknown algorithm name makes construction throw.
 * Each read of the delegated property then gets a clone of that prototype, or a fresh getInstance
 * result if cloning throws. Either way every read returns a separate object. Log text comes from a
 * string table decoded with the same chunked XOR scheme.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

class DigestProvider constructor(private val algorithm: String) {
    private val messageDigest: MessageDigest = MessageDigest.getInstance(algorithm)

    // Hands out a copy of the prototype digest; falls back to a new instance when cloning fails.
    operator fun getValue(nothing: Nothing?, property: KProperty<*>): MessageDigest =
        try {
            (messageDigest.clone() as MessageDigest)
        } catch (e: Throwable) {
            // A failed clone is only logged at info level. The message joins two table strings
            // around the algorithm name and the exception message, and a new instance is then
            // returned.
            Logger.info(strings[1] + algorithm + strings[2] + e.message)
            MessageDigest.getInstance(algorithm)
        }

    companion object {
        // Decoded from two obfuscated blobs, each made of length-prefixed chunks with its own key.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(6)
            var count = 0
            var blob = ""
            var chunkLength = '\u001f'.code
            var key = 91
            var lastBlob = false
            var position = -1
            // Decodes each length-prefixed chunk in turn, then moves once to the second blob with
            // key 74 and first length 8.
            while (true) {
                position++
                decoded[count++] = decode(key, mask(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < blob.length) {
                    chunkLength = blob[position].code
                    continue
                }
                if (lastBlob) break
                blob = ""
                chunkLength = '\b'.code
                key = 74
                lastBlob = true
                position = -1
            }
            decoded as Array<String>
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character chunks are XORed with a fixed constant before the salted decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x32).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each character is XORed with the key combined with a salt that cycles every
                // seven positions.
                val salt = when (i % 7) {
                    0 -> 14
                    1 -> 15
                    2 -> 125
                    3 -> 104
                    4 -> 2
                    5 -> 121
                    else -> 50
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
