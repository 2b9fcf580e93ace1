/*
 * Keeps decoded resources keyed by a digest of their encoded text. cacheEncoded gets that key from
 * digestKey, which stores each input's DigestKeyFunction result. If no entry exists yet for the
 * key, a regex splits the text into a checksum (group 1) and Base64 data (group 2), and the two
 * are stored together as a Resource. findEntry later looks the Resource up by the same key. Both
 * maps are ConcurrentHashMap instances.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object EncodedValueCache {
    /**
     * This must stay above pattern because object properties initialize in declaration order and
     * pattern reads strings[4].
     */
    private val strings: Array<String> = decodeStrings()

    private val pattern = Pattern.compile(strings[4])
    private val digestKeys: MutableMap<String, String> = ConcurrentHashMap()
    private val decodedCache: MutableMap<String, Resource> = ConcurrentHashMap()

    fun findEntry(key: String): Resource? {
        return this.decodedCache[key]
    }

    fun cacheEncoded(encoded: String): String {
        // Empty input is returned as its own key without hashing or caching.
        if (encoded.isEmpty()) {
            return ""
        }

        val digest = this.digestKey(encoded)
        // Repeated inputs reuse their stored digest and skip decoding once an entry exists.
        if (!this.decodedCache.containsKey(digest)) {
            val matcher = this.pattern.matcher(encoded)
            // Text that does not fully match still returns its digest, but nothing is stored, so
            // findEntry returns null for it. Malformed Base64 in group 2 makes the decoder throw
            // instead.
            if (matcher.matches()) {
                val data = Base64.getDecoder().decode(matcher.group(2))
                val checksum = matcher.group(1)
                this.decodedCache[digest] = Resource(data, checksum)
            }
        }

        return digest
    }

    /**
     * The new function hashes the input it captured, which equals the map key here, so the ignored
     * apply argument does not matter.
     */
    private fun digestKey(input: String): String =
        this.digestKeys.computeIfAbsent(input, DigestKeyFunction<String, String>(input))

    // Unpacks the encoded blocks into the string table; each entry's length precedes it.
    private fun decodeStrings(): Array<String> {
        val table = Array(6) { "" }
        var count = 0
        val blocks = arrayOf("", "")
        val firstLengths = intArrayOf(7, 24)
        val keys = intArrayOf(24, 117)
        for (block in blocks.indices) {
            val data = blocks[block]
            var chunk = firstLengths[block]
            var pos = -1
            while (true) {
                pos++
                table[count++] = decode(keys[block], unmask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= data.length) break
                chunk = data[pos].code
            }
        }
        return table
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x15).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 124
                1 -> 1
                2 -> 17
                3 -> 16
                4 -> 32
                5 -> 39
                else -> 21
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
