/*
 * Maps a salt string to a text key: a MessageDigest over the salt's UTF-8 bytes, rendered by
 * FileUtils.bytesToString and prefixed with a fixed string. The companion's string table is built
 * once, when the class loads, and supplies the algorithm name and prefix that apply reads.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import java.util.function.Function

internal class DigestFunction(
    private val salt: String
) : Function<String, String> {
    private companion object {
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(5)
            var index = 0
            index = decodePart(result, index, "", 44, 53)
            decodePart(result, index, "", 7, 118)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Every entry after the first one is preceded by a char holding its length.
        private fun decodePart(target: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var index = start
            var offset = 0
            var length = firstLength
            while (true) {
                // Entries sit back to back: firstLength 2 and data "ab", char 3, "cde" store "ab",
                // then "cde", and return start + 2.
                target[index++] = unscramble(key, prepare(data.substring(offset, offset + length)))
                offset += length
                if (offset >= data.length) {
                    return index
                }
                length = data[offset].code
                offset++
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 7).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 97
                    1 -> 113
                    2 -> 13
                    3 -> 83
                    4 -> 107
                    5 -> 23
                    else -> 7
                }
                // With key 53 at i = 8, i % 7 = 1 picks mask 113, so the char is XORed with 53 xor
                // 113 = 68.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Only the constructor's salt enters the digest, so every call on one instance returns the
     * same key whatever s is.
     */
    override fun apply(s: String): String {
        val digest: MessageDigest = MessageDigest.getInstance(strings[3])
        digest.update(salt.toByteArray(Charsets.UTF_8))
        val hash = FileUtils.bytesToString(digest.digest())
        return "${strings[1]}$hash"
    }
}
