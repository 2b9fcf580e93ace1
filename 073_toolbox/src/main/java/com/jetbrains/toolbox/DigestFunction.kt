/*
 * Turns the key given at construction into a prefixed digest string wherever a
 * java.util.function.Function<String, String> is expected. apply ignores its argument. It hashes
 * the UTF-8 bytes of key with the MessageDigest algorithm named in strings[1], converts the digest
 * through FileUtils.bytesToText and prefixes strings[4]. The companion decodes the strings table
 * once from two encoded parts. Each part is split into length-prefixed chunks, and each chunk goes
 * through the same per-position XOR pass.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import java.util.function.Function
import org.jetbrains.annotations.NotNull

internal class DigestFunction<T, R>(@NotNull private val key: String) : Function<String, String> {
    override fun apply(id: String): String {
        // Each call gets a fresh MessageDigest, so no digest state carries over between calls or
        // threads.
        val digest: MessageDigest = MessageDigest.getInstance(strings[1])
        digest.update(key.toByteArray(Charsets.UTF_8))
        return strings[4] + FileUtils.bytesToText(digest.digest())
    }

    companion object {
        private val strings: Array<String> = decodeStrings(
            5, arrayOf("", ""), charArrayOf('\u0002', '5'), intArrayOf(92, 46)
        )

        // Each part is a run of chunks; every chunk after the first is preceded by its length.
        private fun decodeStrings(size: Int, parts: Array<String>, firstLengths: CharArray, keys: IntArray): Array<String> {
            val result = arrayOfNulls<String>(size)
            var index = 0
            for (p in parts.indices) {
                val encoded = parts[p]
                // For example, suppose a first length is 2. Characters 0 and 1 form the first
                // chunk. If character 2 has code 3, characters 3 to 5 form the second chunk, and
                // position ends at 6.
                var chunkLength = firstLengths[p].code
                var position = 0
                while (true) {
                    result[index++] = xorDecode(keys[p], toXorChars(encoded.substring(position, position + chunkLength)))
                    position += chunkLength
                    if (position >= encoded.length) {
                        break
                    }
                    chunkLength = encoded[position].code
                    position++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()

            if (chars.size < 2) {
                // Chunks of one character are XORed with 0x0D here. Longer chunks reach xorDecode
                // unchanged.
                chars[0] = (chars[0].code xor 0x0D).toChar()
            }

            return chars
        }

        private fun xorDecode(i: Int, cs: CharArray): String {
            val length = cs.size
            var k = 0

            while (k < length) {
                cs[k] = when (k % 7) {
                    0 -> '\b'.code xor i xor cs[k].code
                    1 -> '\u001f'.code xor i xor cs[k].code
                    2 -> '5'.code xor i xor cs[k].code
                    3 -> 's'.code xor i xor cs[k].code
                    4 -> '^'.code xor i xor cs[k].code
                    5 -> 'e'.code xor i xor cs[k].code
                    else -> '\r'.code xor i xor cs[k].code
                }.toChar()

                k++
            }

            return String(cs).intern()
        }
    }
}
