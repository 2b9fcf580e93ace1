/*
 * Decodes data URLs into payload bytes and a format string, and caches the result under a key
 * derived from the URL. decodeAndCache gets the key through keyCache, parses and Base64-decodes
 * the URL the first time it sees that key, and returns the key. getDecoded then reads decodedCache
 * with that key. Both maps are concurrent and last as long as the object, and the regular
 * expression comes from a message table built at initialization.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object DataUrlCache {

    /**
     * Entries are stored under the key that decodeAndCache returns, so that key, not the raw URL,
     * is what finds a hit here; null means nothing is cached under it.
     */
    fun getDecoded(dataUrl: String): DataUrlContent? {
        return decodedCache[dataUrl]
    }

    fun decodeAndCache(dataUrl: String): String {
        if (dataUrl.isEmpty()) {
            return ""
        }

        // The key is returned even when the URL does not match the pattern, and in that case no
        // entry is stored.
        return toCacheKey(dataUrl).also { key ->
            if (!decodedCache.contains(key)) {
                val matcher = dataUrlPattern.matcher(dataUrl)
                if (matcher.matches()) {
                    // Group 2 is the Base64 payload and group 1 is kept as the format; invalid
                    // Base64 makes the decoder throw IllegalArgumentException to the caller.
                    val data = Base64.getDecoder().decode(matcher.group(2))
                    val format = matcher.group(1)
                    decodedCache[key] = DataUrlContent(data, format)
                }
            }
        }
    }

    private fun toCacheKey(iconUrl: String): String {
        return keyCache.computeIfAbsent(iconUrl, DigestFunction(iconUrl))
    }

    // Messages are XOR-encrypted and stored as length-prefixed segments in two chunks.
    private fun decodeMessages(): Array<String> {
        val result = arrayOfNulls<String>(6)
        var count = 0
        val chunks = arrayOf("", "")
        val firstLengths = intArrayOf(7, 7)
        val keys = intArrayOf(8, 32)
        for (chunk in chunks.indices) {
            val data = chunks[chunk]
            var segmentLength = firstLengths[chunk]
            var index = 0
            while (true) {
                result[count++] = xorDecode(keys[chunk], unmaskSingle(data.substring(index, index + segmentLength)))
                index += segmentLength
                if (index >= data.length) break
                segmentLength = data[index].code
                index++
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun unmaskSingle(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4e).toChar()
        }
        return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
        val mask = intArrayOf(111, 82, 41, 20, 103, 108, 78)
        for (index in chars.indices) {
            chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
        }
        return String(chars).intern()
    }

    /**
     * Object properties initialize from top to bottom, so messages must stay above dataUrlPattern,
     * which reads messages[3].
     */
    private val messages: Array<String> = decodeMessages()

    private val dataUrlPattern = Pattern.compile(messages[3])
    private val decodedCache: MutableMap<String, DataUrlContent> =
        ConcurrentHashMap<String, DataUrlContent>()
    private val keyCache: MutableMap<String, String> =
        ConcurrentHashMap<String, String>()
}
