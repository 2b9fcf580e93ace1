package com.jetbrains.toolbox

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * Thread-safe cache of decoded `data:` URLs, keyed by a digest of the URL.
 */
object DataUrlCache {
    private val strings: Array<String> = decodeStrings()
    private val dataUrlPattern = Pattern.compile(strings[0])

    /** Decoded data URLs keyed by the digest-based key of their URL. */
    private val entries = ConcurrentHashMap<String, BinaryPayload>()
    private val keysByUrl = ConcurrentHashMap<String, String>()

    operator fun get(dataUrl: String): BinaryPayload? {
        return entries[dataUrl]
    }

    /** Decodes [dataUrl], stores the resulting [BinaryPayload] under a key derived from the URL and returns that key. */
    fun cache(dataUrl: String): String {
        if (dataUrl.isEmpty()) {
            return ""
        }
        val key = to(dataUrl)
        if (!entries.containsKey(key)) {
            val urlMatcher = dataUrlPattern.matcher(dataUrl)
            if (urlMatcher.matches()) {
                val imageBytes: ByteArray = Base64.getDecoder().decode(urlMatcher.group(2))
                val mime: String = urlMatcher.group(1)
                entries[key] = BinaryPayload(imageBytes, mime)
            }
        }
        return key
    }

    private fun to(iconUrl: String): String {
        return keysByUrl.computeIfAbsent(iconUrl, DigestFunction(iconUrl))
    }

    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(6)
        var index = 0
        index = decodePart(result, index, "", 24, 28)
        decodePart(result, index, "", 7, 117)
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    // Every entry after the first one is preceded by a char holding its length.
    private fun decodePart(target: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
        var index = start
        var offset = 0
        var length = firstLength
        while (true) {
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
            chars[0] = (chars[0].code xor 0x6c).toChar()
        }
        return chars
    }

    private fun unscramble(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 3
                1 -> 116
                2 -> 127
                3 -> 102
                4 -> 22
                5 -> 92
                else -> 108
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
