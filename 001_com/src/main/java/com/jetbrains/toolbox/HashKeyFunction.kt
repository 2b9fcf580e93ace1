/*
 * Turns a URL into a cache key: a fixed string-table entry followed by the text form of a message
 * digest over the URL. An instance is built holding the URL it will hash and is passed to
 * computeIfAbsent, which calls apply with the map key. The digest algorithm name is also read from
 * the string table.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import java.util.function.Function

internal class HashKeyFunction<T, R> internal constructor(@JvmField internal val prefix: String) : Function<String, String> {
    /**
     * Applies this function to the given argument.
     *
     * @param iconUrl the function argument
     * @return the function result
     */
    override fun apply(iconUrl: String): String {
        // A fresh MessageDigest per call means concurrent applies share no digest state;
        // getInstance throws NoSuchAlgorithmException if the named algorithm is unavailable.
        val d = MessageDigest.getInstance(strings[1])
        // the captured url is hashed, not the argument
        d.update(prefix.toByteArray(Charsets.UTF_8))
        // The digest is deterministic, so the same URL always gives the same key, which is what
        // lets DataUrlCache reuse entries.
        return strings[0] + FileUtils2.bytesToString(d.digest())
    }

    companion object {
        private val strings: Array<String> = unpackStrings()

        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            // Five slots filled by two blobs, both using seed 115.
            val table = arrayOfNulls<String>(5)
            val next = unpackBlob("", 11, 115, table, 0)
            unpackBlob("", 44, 115, table, next)
            return table as Array<String>
        }

        // A blob holds consecutive segments; each segment after the first starts with a char holding its length.
        private fun unpackBlob(blob: String, firstLength: Int, seed: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var offset = 0
            var length = firstLength
            while (true) {
                table[index++] = decode(seed, mask(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) break
                length = blob[offset].code
                offset++
            }
            return index
        }

        private fun mask(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6D).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 0x78
                    1 -> 0x2F
                    2 -> 0x52
                    3 -> 0x02
                    4 -> 0x66
                    5 -> 0x77
                    else -> 0x6D
                }
                // The key cycles every seven positions; at i = 1 the char is XORed with 115 xor
                // 0x2F = 92.
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
