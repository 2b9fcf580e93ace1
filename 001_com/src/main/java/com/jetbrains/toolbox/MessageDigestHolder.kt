/*
 * Delegate that supplies a MessageDigest for one algorithm. The constructor creates a prototype
 * instance, and each read of the delegated property returns a clone of it, so callers do not share
 * digest state. If cloning fails, it logs the error and falls back to a fresh instance. The
 * companion decodes six strings used in that log line, using the same chunk scheme as the other
 * tables.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

class MessageDigestHolder(private val algorithm: String) {
    /**
     * getInstance throws when the algorithm is unsupported, so that failure surfaces when the
     * holder is constructed rather than on first read.
     */
    private val digest: MessageDigest = MessageDigest.getInstance(algorithm)

    /**
     * A thisRef of type Nothing? limits this delegate to top-level or local properties, not class
     * members.
     */
    operator fun getValue(thisRef: Nothing?, property: KProperty<*>): MessageDigest {
        val clone = try {
            digest.clone() as MessageDigest

        } catch (error: Throwable) {
            // The message places the algorithm name and the error text between two decoded
            // strings.
            Logger.info(strings[2] + algorithm + strings[1] + error.message)
            MessageDigest.getInstance(algorithm)
        }
        return clone
    }

    companion object {
        @JvmStatic
        private val strings: Array<String>

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x10).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for ((offset, char) in chars.withIndex()) {
                // For example, with key 0x68 at offset 0, the character is XORed with 0x68 xor
                // 0x10 = 0x78.
                val mask = when (offset % 7) {
                    0 -> 0x10
                    1 -> 0x28
                    2 -> 0x12
                    3 -> 0x3d
                    4 -> 0x4b
                    5 -> 0x5b
                    else -> 0x10
                }
                chars[offset] = (char.toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        init {
            // two blocks of length-prefixed chunks, each decoded with its own key
            val decoded = Array(6) { "" }
            var count = 0
            var data = ""
            var key = 0x68
            var chunkLength = 4
            var start = 0
            var lastBlock = false
            while (true) {
                // The blocks use key 0x68 with a first chunk length of 4, then key 0x02 with a
                // first chunk length of 31.
                decoded[count++] = decrypt(key, toXorChars(data.substring(start, start + chunkLength)))
                start += chunkLength
                if (start < data.length) {
                    chunkLength = data[start].code
                    start++
                    continue
                }
                if (lastBlock) break
                data = ""
                key = 0x02
                chunkLength = 31
                start = 0
                lastBlock = true
            }

            strings = decoded
        }
    }
}
