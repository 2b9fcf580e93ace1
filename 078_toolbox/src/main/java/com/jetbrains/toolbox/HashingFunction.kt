/*
 * Hashes a salt string supplied at construction and returns it as text. apply runs the salt's
 * UTF-8 bytes through a MessageDigest whose algorithm name comes from the string table. It then
 * prefixes the digest, as rendered by FileCopier.decodeToString, with a fixed table entry. The
 * argument to apply is ignored, so each instance always yields the same output. CachedValueParser
 * builds one instance per input, with that input as the salt.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import java.util.function.Function

internal class HashingFunction(private val salt: String): Function<String, String> {

    companion object {

            private val strings: Array<String>

            // decodes the string table from its two encoded blocks
            init {
                // There are five slots, filled from two blocks: the first uses key 28 and chunk
                // 53, the second key 87 and chunk 7.
                val decoded = arrayOfNulls<String>(5)
                var count = 0
                var encoded = ""
                var length = "".length
                var chunk = 53
                var index = -1
                var key = 28
                var secondBlock = false
                while (true) {
                    index++
                    decoded[count++] = decodeString38(key, xorChars38(encoded.substring(index, index + chunk)))
                    index += chunk
                    if (index < length) {
                        chunk = encoded[index].code
                        continue
                    }
                    // The first time the first block runs out, the loop switches to the second
                    // block; the next time it ends.
                    if (secondBlock) {
                        break
                    }
                    encoded = ""
                    length = "".length
                    chunk = 7
                    index = -1
                    key = 87
                    secondBlock = true
                }
                strings = decoded as Array<String>
            }

            /**
             * A one-character value is XORed with 0x78; longer values are returned as they are.
             */
            private fun xorChars38(value: String): CharArray {
                val chars = value.toCharArray()
                if (chars.size < 2) {
                    chars[0] = chars[0].code.xor(0x78).toChar()
                    return chars
                }

                return chars
            }

            /**
             * Each character is XORed with key XOR a value picked by its position mod 7, for
             * example 81 at positions 0, 7 and 14. The result is interned.
             */
            private fun decodeString38(key: Int, arr: CharArray): String {
                var i = 0
                var i2 = i
                while (i < arr.size) {
                    when (i % 7) {
                        0 -> {
                            i2 = 81
                        }
                        1 -> {
                            i2 = 127
                        }
                        2 -> i2 = 116
                        3 -> {
                            i2 = 61
                        }
                        4 -> i2 = 53
                        5 -> {
                            i2 = 47
                        }
                        else -> i2 = 120
                    }
                    arr[i] = arr[i].code.xor(key.xor(i2)).toChar()
                    i++
                }
                return String(arr).intern()
            }
    }

    override fun apply(key: String): String {
            // A fresh digest is created on every call, so concurrent applies share no digest
            // state. getInstance throws NoSuchAlgorithmException if the named algorithm is
            // unavailable.
            val instance = MessageDigest.getInstance(strings[3])
            // Encoding as UTF-8 makes the hashed bytes the same whatever the platform's default
            // charset is.
            val saltBytes = salt.toByteArray(Charsets.UTF_8)
            instance.update(saltBytes)
            val fsentry = instance.digest()
            // The prefix is table entry 2 and stays the same across calls; only the digest part
            // varies with the salt.
            val result = strings[2] + FileCopier.decodeToString(fsentry)
        return result

    }
}
