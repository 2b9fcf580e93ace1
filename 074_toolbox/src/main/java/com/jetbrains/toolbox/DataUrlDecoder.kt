/*
 * Decodes data URLs into bytes plus a second captured group and stores each result under a hash of
 * the URL, so callers keep a short key instead of the full URL. cacheDataUrl gets the key through
 * IconUrlHasher, memoized in hashes, and fills decodedCache the first time it sees a URL.
 * getCachedIcon reads that cache by key. Both maps are concurrent, so calls may come from several
 * threads.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object DataUrlDecoder {
    private val strings: Array<String> = decodeStrings()
    private val decodedCache: MutableMap<String, NamedBytes> = ConcurrentHashMap()
    /**
     * Property initializers run top to bottom, so strings must be declared above this line or the
     * pattern would read an uninitialized table.
     */
    private val dataUrlPattern: Pattern = Pattern.compile(strings[5])
    private val hashes: MutableMap<String, String> = ConcurrentHashMap()

    /**
     * Looks up by the key cacheDataUrl returned, not by the raw URL; null means the URL never
     * matched or was never cached.
     */
    fun getCachedIcon(dataUrl: String): NamedBytes? {
        return decodedCache[dataUrl]
    }

    fun cacheDataUrl(dataUrl: String): String {
        if (dataUrl.isEmpty()) return ""
        val hash = hashOf(dataUrl)
        // Check and put are separate steps, so two threads may both decode the same URL; both
        // write under the same key and the later write wins.
        if (!decodedCache.containsKey(hash)) {
            val match = dataUrlPattern.matcher(dataUrl)
            // A non-matching URL caches nothing, yet its hash is still returned, so getCachedIcon
            // on that key yields null.
            if (match.matches()) {
                // Base64 decode throws IllegalArgumentException on malformed input, which
                // propagates out of cacheDataUrl before anything is cached.
                val decodedBytes = Base64.getDecoder().decode(match.group(2))
                decodedCache[hash] = NamedBytes(decodedBytes, match.group(1))
            }
        }
        return hash
    }

    /**
     * computeIfAbsent passes the URL as key, but IconUrlHasher digests its constructor text, which
     * is the same string here; later calls reuse the stored hash.
     */
    private fun hashOf(iconUrl: String) : String =
        hashes.computeIfAbsent(iconUrl, IconUrlHasher(iconUrl))

    // Rebuilds the string table from two blocks of length-prefixed, XOR-encoded chunks.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(6)
        var count = 0
        for ((block, firstLength, key) in listOf(Triple("", 14, 66), Triple("", 50, 29))) {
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
        // A one-character chunk gets an extra XOR with 0x1c before the main pass. Each character
        // is then XORed with key xor a mask picked by index mod 7, e.g. key 66 at index 0 uses 66
        // xor 86 = 20.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x1c).toChar()
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 86
                1 -> 71
                2 -> 29
                3 -> 35
                4 -> 127
                5 -> 126
                else -> 28
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // intern makes equal decoded strings share one canonical instance.
        return String(chars).intern()
    }
}
