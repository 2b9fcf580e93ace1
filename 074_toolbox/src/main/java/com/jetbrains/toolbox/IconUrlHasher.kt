/*
 * Turns a URL into a hash key and is shaped as a java.util.function.Function so it can be handed
 * to computeIfAbsent. apply ignores its argument and digests the text given to the constructor
 * with the MessageDigest algorithm named in the string table. It then formats the digest through
 * FileCopier.bytesToString and prefixes another table entry. The companion object builds the table
 * once per class.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import java.util.function.Function

internal class IconUrlHasher(private val text: String) : Function<String, String> {

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Rebuilds the string table from two blocks of length-prefixed, XOR-encoded chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(5)
            var count = 0
            for ((block, firstLength, key) in listOf(Triple("", 53, 126), Triple("", 11, 117))) {
                var chunkLength = firstLength
                var start = 0
                while (true) {
                    table[count++] = decodeChunk(key, block.substring(start, start + chunkLength).toCharArray())
                    val next = start + chunkLength
                    if (next >= block.length) break
                    chunkLength = block[next].code
                    start = next + 1
                }
            }
            return table as Array<String>
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            // A one-character chunk is first XORed with 0x37. Each character is then XORed with
            // key xor a mask chosen by index mod 7, e.g. key 126 at index 0 uses 126 xor 33 = 95.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x37).toChar()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 33
                    1 -> 18
                    2 -> 76
                    3 -> 24
                    4 -> 44
                    5 -> 1
                    else -> 55
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun apply(s: String): String {
        // A fresh digest per call keeps concurrent calls from sharing digest state; getInstance
        // throws NoSuchAlgorithmException if the named algorithm is unavailable.
        val hashGenerator = MessageDigest.getInstance(strings[4])
        // Kotlin's toByteArray encodes as UTF-8 by default, so the same text always yields the
        // same hash.
        hashGenerator.update(text.toByteArray())
        val result = FileCopier.bytesToString(hashGenerator.digest())
        return strings[3] + result
    }
}
