/*
 * Builds a fixed table of strings once, when the class loads, and takes its match pattern from
 * that table. Each registered string is mapped to a hashed key. If the string matches the pattern,
 * its base64 payload is decoded and stored under that key. find only returns entries that register
 * has already stored, and both maps are concurrent so threads can share them.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object ResourceCache {
    private val strings: Array<String>

    // The string table is stored encoded in two segmented sources
    init {
        val stringRegistry: Array<String> = Array(6) { "" }
        var stringCount = 0

        var string = ""
        var offset = 0
        var segmentLength = 7
        while (true) {
            stringRegistry[stringCount++] =
                decodeString(52, prepareChars(string.substring(offset, offset + segmentLength)))
            offset += segmentLength
            if (offset >= string.length) break
            segmentLength = string[offset].code
            offset++
        }

        string = ""
        offset = 0
        segmentLength = 14
        while (true) {
            stringRegistry[stringCount++] =
                decodeString(83, prepareChars(string.substring(offset, offset + segmentLength)))
            offset += segmentLength
            if (offset >= string.length) break
            segmentLength = string[offset].code
            offset++
        }

        strings = stringRegistry
    }

    /**
     * Reads the table filled by init, so this declaration must stay below the init block.
     */
    private val resourcePattern = Pattern.compile(strings[5])

    private val internedKeys = ConcurrentHashMap<String, String>()

    private val resources = ConcurrentHashMap<String, DataEntry>()

    fun find(key: String): DataEntry? {
        return resources[key]
    }

    /**
     * Returns the key even when the data fails the pattern, so find may still give null for it.
     * Empty input returns an empty key and stores nothing.
     */
    fun register(data: String): String {
        if (data.isEmpty()) return ""
        val key = internKey(data)
        if (!resources.containsKey(key)) {
            val matcher = resourcePattern.matcher(data)
            if (matcher.matches()) {
                // Group 2 must be valid base64 or decode throws IllegalArgumentException; group 1
                // becomes DataEntry's second argument.
                val payload = Base64.getDecoder().decode(matcher.group(2))
                resources.put(key, DataEntry(payload, matcher.group(1)))
            }
        }
        return key
    }

    /**
     * Each distinct input computes its key once; repeats reuse the cached result.
     */
    private fun internKey(ref: String): String =
        internedKeys.computeIfAbsent(ref, PrefixedSha256(ref))

    private fun prepareChars(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2f).toChar()
        }
        return chars
    }

    // XOR-decodes a segment with the given key and a rotating 7-value mask
    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 97
                1 -> 81
                2 -> 13
                3 -> 3
                4 -> 98
                5 -> 103
                else -> 47
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
