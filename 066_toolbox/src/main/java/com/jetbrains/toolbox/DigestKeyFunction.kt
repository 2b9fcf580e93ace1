/*
 * Builds a cache key from a fixed input string. apply digests the constructor's input with the
 * MessageDigest algorithm named in the companion's string table, turns the digest bytes into text
 * with bytesToText, and puts another table entry in front of it. decodeStrings fills the table
 * once, when the companion is first initialized, and passes each length-prefixed chunk through
 * toXorChars and then xorDecode. apply ignores its argument, so the result depends only on input;
 * ProductKind uses it with computeIfAbsent and passes the same URL as both the input and the map
 * key.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import java.util.function.Function

internal class DigestKeyFunction<T, R>(
    private val input: String
): Function<String, String> {
    companion object {
        @Suppress("SpellCheckingInspection")
        private val strings: Array<String> =
            decodeStrings()

        // Decodes the string table from two length-prefixed segments
        private fun decodeStrings(): Array<String> {
            // There are five slots, so data holding more entries than that would end in an
            // ArrayIndexOutOfBoundsException.
            val decoded: Array<String> =
                Array(5) { "" }
            var index: Int = 0
            var data: String =
                ""
            var key: Int = data.length
            // The char code of this value is the length of the next chunk; the first length comes
            // from this literal and later lengths are read from the data.
            var sizeChar: Char = ','
            var offset: Int = -1
            while (true) {
                offset += 1
                var chunk: String =
                    data.substring(offset, offset + sizeChar.code)
                // This is the XOR key for first-segment chunks; second-segment chunks use the
                // value set further down.
                var end: Int = 122
                var valid: Int = -1
                while (true) {
                    var same: String =
                        xorDecode(
                            end,
                            toXorChars(
                                chunk
                            )
                        )
                    // valid is -1 only on the first pass after the outer loop restarts, so
                    // first-segment chunks take the else branch and second-segment chunks stay in
                    // this branch until the data runs out.
                    if (valid == 0) {
                        decoded[index++] = same
                        offset += sizeChar.code
                        if (offset < key) {
                            sizeChar =
                                data[offset]
                        } else {
                            return decoded
                        }
                    } else {
                        decoded[index++] = same
                        offset += sizeChar.code
                        if (offset < key) {
                            sizeChar =
                                data[offset]
                            break
                        }
                        // The first segment is exhausted, so switch to the second one with its own
                        // first chunk length; offset -1 makes the increment below land on index 0.
                        data = ""
                        key = data.length
                        sizeChar = '\u000B'
                        offset = -1
                    }
                    end = 119
                    offset += 1
                    chunk =
                        data.substring(offset, offset + sizeChar.code)
                    valid = 0
                }
            }
        }

        private fun toXorChars(
            content: String
        ): CharArray {
            val result: CharArray =
                content.toCharArray()
            // A one-char chunk gets an extra XOR before the shared per-position step; an empty
            // chunk would fail on this index.
            if (result.size < 2) {
                result[0] =
                    (result[0].code xor 78).toChar()
            }
            return result
        }

        private fun xorDecode(
            key: Int,
            result: CharArray
        ): String {
            val size: Int =
                result.size
            var index: Int = 0
            while (index < size) {
                // Each char is XORed with the key and with one of seven constants chosen by its
                // position modulo 7, so the mask repeats every seven chars.
                result[index] = ((result[index].code xor key) xor when (index % 7) {
                    0 -> 85
                    1 -> 94
                    2 -> 26
                    3 -> 119
                    4 -> 50
                    5 -> 27
                    else -> 78
                }).toChar()
                index++
            }
            // intern returns the JVM's pooled instance, so equal entries share one String.
            return String(result).intern()
        }
    }

    override fun apply(
        t: String
    ): String {
        // The algorithm name comes from the table; getInstance throws NoSuchAlgorithmException if
        // no provider supports it.
        val value =
            strings[2]
        val sha1: MessageDigest =
            MessageDigest.getInstance(value)

        // Kotlin's toByteArray defaults to UTF-8, so the key does not depend on the platform
        // charset.
        sha1.update(
            input.toByteArray(
            )
        )
        val hash: String =
            bytesToText(
                sha1.digest(
                )
            )

        // The key is entry 3 followed by the digest text; each call creates its own MessageDigest,
        // so concurrent calls share no digest state.
        return strings[3] + hash
    }
}
