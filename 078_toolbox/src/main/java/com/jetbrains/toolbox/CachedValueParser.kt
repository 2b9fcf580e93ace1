/*
 * Turns input strings that match a compiled pattern into ByteContent entries, keyed by a hash of
 * the whole input. parseEntry gets the key from hashKey, which is memoised in keyCache. The first
 * time a key is seen, it Base64-decodes the pattern's second group and stores the bytes with the
 * first group. getEntry then looks entries up by that key. Both maps are ConcurrentHashMaps, and
 * the string table in init must be filled before encodedPattern compiles.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object CachedValueParser {
    private val strings: Array<String>

    // decodes the string table from its two encoded blocks
    init {
        // There are six slots, filled across two blocks that each have their own key and starting
        // chunk length.
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var encoded = ""
        var length = "".length
        var chunk = 7
        var index = -1
        var key = 113
        var secondBlock = false
        while (true) {
            index++
            decoded[count++] = decodeString(key, xorChars(encoded.substring(index, index + chunk)))
            index += chunk
            if (index < length) {
                chunk = encoded[index].code
                continue
            }
            // When the first block runs out, the loop restarts on the second block with key 103
            // and chunk 14; running out a second time ends it.
            if (secondBlock) {
                break
            }
            encoded = ""
            length = "".length
            chunk = 14
            index = -1
            key = 103
            secondBlock = true
        }
        strings = decoded as Array<String>
    }

    /**
     * Kotlin runs object initialisers in textual order, so this line sees strings already filled.
     * Moving it above init would read the table before it exists.
     */
    private val encodedPattern = Pattern.compile(strings[5])
    /**
     * Maps each raw input to its hashed key, so hashing runs once per distinct input.
     */
    private val keyCache: MutableMap<String, String> = ConcurrentHashMap<String, String>()
    private val entries: MutableMap<String, ByteContent> = ConcurrentHashMap<String, ByteContent>()

    fun getEntry(key: String): ByteContent? {
        return entries[key]
    }

    /**
     * Empty input returns "" and stores nothing. For a non-matching input the key is still
     * returned, but getEntry gives null for it. A repeated input is not parsed again.
     */
    fun parseEntry(data: String): String {
        if (data.isEmpty()) {
            return ""
        }
        val hashedKey = hashKey(data)
        if (!entries.containsKey(hashedKey)) {
            val matcher = encodedPattern.matcher(data)
            if (matcher.matches()) {
                // Base64.getDecoder throws IllegalArgumentException if group 2 is not valid
                // Base64, and the exception propagates out of parseEntry.
                val content = Base64.getDecoder().decode(matcher.group(2))
                entries[hashedKey] = ByteContent(content, matcher.group(1))
            }
        }
        return hashedKey
    }

    private fun hashKey(input: String): String {
        // The input serves both as the cache key and as the HashingFunction salt, and apply hashes
        // only the salt, so the result depends on the input alone.
        return keyCache.computeIfAbsent(input, HashingFunction(input))
    }

    /**
     * Only a one-character value is altered, by XOR with 0x5a.
     */
    private fun xorChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = chars[0].code.xor(0x5a).toChar()
            return chars
        }

        return chars
    }

    /**
     * Same positional XOR scheme as the other string tables, with its own seven values; the result
     * is interned.
     */
    private fun decodeString(key: Int, arr: CharArray): String {
        var i = 0
        var i2 = i
        while (i < arr.size) {
            when (i % 7) {
                0 -> {
                    i2 = 60
                }
                1 -> {
                    i2 = 30
                }
                2 -> i2 = 11
                3 -> {
                    i2 = 42
                }
                4 -> i2 = 1
                5 -> {
                    i2 = 107
                }
                else -> i2 = 90
            }
            arr[i] = arr[i].code.xor(key.xor(i2)).toChar()
            i++
        }
        return String(arr).intern()
    }
}
