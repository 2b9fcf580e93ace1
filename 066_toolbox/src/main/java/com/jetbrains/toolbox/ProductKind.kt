/*
 * Keeps decoded data URLs in memory under short digest keys. decodeDataUrl turns the URL into a
 * key through digestKey, which stores one DigestKeyFunction result per URL in keyCache. If
 * dataCache has no entry for that key and the URL matches the table pattern, it Base64-decodes the
 * payload group and stores it as NamedData together with the content-type group. The key is
 * returned whether or not anything was stored, and getCached looks entries up by that key. Both
 * maps are ConcurrentHashMap instances, so calls from several threads can interleave.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Matcher
import java.util.regex.Pattern

@Suppress("MagicNumber")
object ProductKind {
    private val strings: Array<String> =
        decodeStrings()

    /**
     * The pattern is compiled once; as decodeDataUrl reads it, group 1 must capture the content
     * type and group 2 the Base64 payload.
     */
    private val dataUrlPattern: Pattern =
        Pattern.compile(
            strings[1]
        )

    /**
     * Maps each URL to its digest key, so hashing runs once for each distinct URL.
     */
    private val keyCache: MutableMap<String, String> =
        ConcurrentHashMap()
    /**
     * Entries are keyed by digest key, not by URL.
     */
    private val dataCache: MutableMap<String, NamedData> =
        ConcurrentHashMap<String, NamedData>()

    /**
     * Despite the parameter name, a lookup only hits when given a key returned by decodeDataUrl,
     * because entries are stored under no other key.
     */
    fun getCached(dataUrl: String): NamedData? {
        return dataCache[dataUrl]
    }

    fun decodeDataUrl(dataUrl: String): String {
        // An empty URL gives an empty key and leaves both caches untouched.
        if (dataUrl.isEmpty()) {
            return ""
        }
        val key: String =
            digestKey(dataUrl)
        // The check and the put are separate steps, so two threads with the same new URL may both
        // decode it; both store equal content under one key, and the last write stays.
        if (!dataCache.containsKey(key)) {
            val pattern: Pattern =
                dataUrlPattern
            val matcher: Matcher =
                pattern.matcher(dataUrl)
            // A URL that does not match still returns its key, but getCached will find nothing for
            // it.
            if (matcher.matches()) {
                val dataText: String? =
                    matcher.group(2)
                // decode throws IllegalArgumentException on invalid Base64; the exception leaves
                // this method and nothing is cached.
                val bytes: ByteArray =
                    Base64.getDecoder().decode(dataText)
                val contentType: String =
                    matcher.group(1)
                val data: NamedData =
                    NamedData(
                        bytes,
                        contentType
                    )

                dataCache[key] = data
            }
        }
        return key
    }

    private fun digestKey(iconUrl: String): String {
        // computeIfAbsent runs the function only when iconUrl has no key yet; the function ignores
        // its argument and hashes the iconUrl given to its constructor, which is the same string.
        return keyCache.computeIfAbsent(
            iconUrl,
            DigestKeyFunction<String, String>(
                iconUrl
            )
        )
    }

    // Decodes the string table from two length-prefixed segments
    private fun decodeStrings(): Array<String> {
        val decoded: Array<String> =
            Array(6) { "" }
        var index: Int = 0
        var data: String =
            ""
        var key: Int = data.length
        // The char code of this value is the first chunk's length; later lengths come from the
        // data.
        var sizeChar: Char = '\u0007'
        var offset: Int = -1
        while (true) {
            offset += 1
            var chunk: String =
                data.substring(offset, offset + sizeChar.code)
            // This key is used for the first segment; the second segment switches to the value
            // assigned below.
            var end: Int = 4
            var valid: Int = -1
            while (true) {
                var same: String =
                    xorDecode(
                        end,
                        toXorChars(
                            chunk
                        )
                    )
                // Second-segment chunks loop here until offset passes the end; first-segment
                // chunks leave through the break in the else branch.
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
                    // Starting the second segment resets offset to -1, so the next increment reads
                    // from index 0.
                    data = ""
                    key = data.length
                    sizeChar = '*'
                    offset = -1
                }
                end = 2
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
        // Single-char chunks get one extra XOR; an empty chunk would fail on this index.
        if (result.size < 2) {
            result[0] =
                (result[0].code xor 98).toChar()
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
            // Position modulo 7 picks the mask constant, which is combined with the key by XOR.
            result[index] = ((result[index].code xor key) xor when (index % 7) {
                0 -> 102
                1 -> 88
                2 -> 102
                3 -> 74
                4 -> 74
                5 -> 25
                else -> 98
            }).toChar()
            index++
        }
        return String(result).intern()
    }
}
