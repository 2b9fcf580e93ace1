/*
 * Turns data-style URL strings into binary entries held in memory under short keys. register
 * matches a URL against a compiled pattern, base64-decodes its second group and stores it with the
 * first group as a MimeContent; getEntry looks a key up later. Keys come from hashKey, which
 * stores one DigestFunction result per URL, and both maps are concurrent so all threads share
 * them. The pattern reads the string table, so decodeStrings must finish first.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object DataUriCache {
    // Strings are kept scrambled in packed blocks and decoded once when the object loads.
    private val strings: Array<String> = decodeStrings()

    /**
     * Declared after strings, so the table is already filled when this initializer reads index 4.
     */
    private val pattern = Pattern.compile(strings[4])

    private val keyCache = ConcurrentHashMap<String, String>()

    private val entries = ConcurrentHashMap<String, MimeContent>()

    fun getEntry(key: String): MimeContent? {
        return entries[key]
    }

    /**
     * The key is returned even when the URL does not match the pattern; then nothing is stored and
     * getEntry for that key returns null. An empty URL gives an empty key and is never hashed.
     */
    fun register(url: String): String {
        if (url.isEmpty()) return ""
        val key = hashKey(url)
        // A URL whose key is already present is not matched or decoded again.
        if (!entries.containsKey(key)) {
            val m = pattern.matcher(url)
            if (m.matches()) entries[key] = MimeContent(Base64.getDecoder().decode(m.group(2)), m.group(1))
        }
        return key
    }

    private fun hashKey(url: String): String = keyCache.computeIfAbsent(url, DigestFunction(url))

    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(6)
        var index = 0
        // each block: packed text, length of its first entry, block key
        for ((packed, firstLength, blockKey) in listOf(Triple("", 42, 49), Triple("", 24, 109))) {
            var entryLength = firstLength
            var position = -1
            // After the first entry, one char before each entry holds its length as a char code:
            // with firstLength 42 the first entry spans 0 to 41, index 42 holds the next length,
            // and that entry starts at 43.
            while (true) {
                position++
                result[index++] = unscramble(blockKey, unmaskSingle(packed.substring(position, position + entryLength)))
                position += entryLength
                if (position >= packed.length) break
                entryLength = packed[position].toInt()
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    /**
     * Only one-char entries get this extra XOR before unscramble runs.
     */
    private fun unmaskSingle(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x43).toChar()
        }
        return chars
    }

    private fun unscramble(blockKey: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val mask = when (position % 7) {
                0 -> 54
                1 -> 116
                2 -> 99
                3 -> 80
                4 -> 13
                5 -> 48
                else -> 67
            }
            // Each char is XORed with blockKey xor a mask that repeats every seven positions; at
            // position 0 of the first block that is 49 xor 54, which is 7.
            chars[position] = (chars[position].toInt() xor (blockKey xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
