/*
 * Turns input strings into hash keys and, for each key, keeps a MimeContent built from the input
 * when it matches a regular expression compiled at startup. parseKey gets the key through
 * digestCache. Then, once per key, it matches the whole input against pattern and stores group 1
 * with the Base64-decoded bytes of group 2 in entryCache, and getEntry reads that entry back by
 * key. The init block must fill strings before pattern is compiled from strings[3]. Both caches
 * are ConcurrentHashMaps, so parseKey and getEntry may be called from several threads.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object DecodedKeyCache {
    private val pattern: Pattern
    private var strings: Array<String> = emptyArray()
    private val entryCache: MutableMap<String, MimeContent>
    private val digestCache: MutableMap<String, String>

    /**
     * A one-character array gets its single char XORed with a fixed mask; longer arrays pass
     * through unchanged, and the same array object is returned.
     */
    private fun toXorChars(encoded: String): CharArray {
        val chars = encoded.toCharArray()
        if (chars.size < 2) {
            // For short strings: use chars[0] ^ 72
            chars[0] = (chars[0].code xor 72).toChar()
        }
        return chars
    }

    /**
     * Rewrites the array in place, XORing each char with salt xor a mask chosen by index modulo 7;
     * for example, index 8 is position 1, so its mask is salt xor 53. The result is interned.
     */
    private fun decodeString(salt: Int, bytes: CharArray): String {
        for (i in bytes.indices) {
            val position = i % 7
            val positionSalt = when (position) {
                0 -> 114
                1 -> 53
                2 -> 99
                3 -> 69
                4 -> 103
                5 -> 115
                else -> 72
            }
            bytes[i] = (bytes[i].code xor (salt xor positionSalt)).toChar()
        }
        return String(bytes).intern()
    }

    fun getEntry(key: String): MimeContent? = entryCache[key]

    /**
     * Empty input returns an empty string without hashing. Input that does not fully match still
     * gets a key but no entry, so getEntry returns null for it, and a key already in entryCache is
     * never parsed again.
     */
    fun parseKey(input: String): String {
        if (input.isEmpty()) return ""

        val key = hashKey(input)
        if (!entryCache.containsKey(key)) {
            val matches = pattern.matcher(input)
            if (matches.matches()) {
                val decoded = java.util.Base64.getDecoder().decode(matches.group(2))
                val content = matches.group(1)
                entryCache[key] = MimeContent(decoded, content)
            }
        }
        return key
    }

    /**
     * computeIfAbsent runs the DigestFunction only the first time a value is seen; later calls
     * return the stored digest string.
     */
    private fun hashKey(value: String): String =
        digestCache.computeIfAbsent(value, DigestFunction(value))

    /**
     * Walks chunks whose length is read from the char just before each one, decoding the first
     * pass with salt 122 and the second with salt 74, and fills encodedStrings slot by slot until
     * the data runs out, when the array becomes strings.
     */
    init {
        val encodedStrings = arrayOfNulls<String>(6)
        var index = 0

        // Each chunk is preceded by its length; the second block is decoded with another salt
        var data = ""
        var dataLength = "".length
        var chunkLength = 7
        var offset = -1
        outer@ while (true) {
            var salt = 122
            offset++
            var chunk = data.substring(offset, offset + chunkLength)
            var secondBlock = false
            while (true) {
                encodedStrings[index++] = decodeString(salt, toXorChars(chunk))
                offset += chunkLength
                if (secondBlock) {
                    if (offset < dataLength) {
                        chunkLength = data[offset].code
                    } else {
                        strings = encodedStrings as Array<String>
                        break@outer
                    }
                } else {
                    if (offset < dataLength) {
                        chunkLength = data[offset].code
                        continue@outer
                    }
                    data = ""
                    dataLength = "".length
                    chunkLength = 7
                    offset = -1
                }
                salt = 74
                offset++
                chunk = data.substring(offset, offset + chunkLength)
                secondBlock = true
            }
        }

        // Must come after the loop, because the regular expression is taken from the decoded
        // table.
        pattern = Pattern.compile(strings[3])
        digestCache = ConcurrentHashMap()
        entryCache = ConcurrentHashMap()
    }
}
