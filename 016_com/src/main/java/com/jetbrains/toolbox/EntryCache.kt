/*
 * Keeps a process-wide cache from input strings to derived keys, and from those keys to decoded
 * content. registerKey hashes a string through DigestFunction. If the whole string matches the
 * pattern, it stores a MimeContent built from the pattern's two groups under that key, and
 * findEntry later looks the content up by the key alone. Both maps are ConcurrentHashMap, so
 * several threads can read and write them.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object EntryCache {

    private val strings:Array<String> = decodeStrings()

    private val pattern = Pattern.compile(strings[5])

    /**
     * Maps each input string to its digest key, so each distinct input is hashed once.
     */
    private val computedKeys = ConcurrentHashMap<String, String>()

    /**
     * Holds content under its digest key. Only registerKey adds to it.
     */
    private val entries = ConcurrentHashMap<String, MimeContent>()

    fun findEntry(key: String): MimeContent? {
        return entries[key]
    }


    /**
     * The key is returned even when the string does not match and nothing is stored; findEntry
     * then gives null for that key.
     */
    fun registerKey(github: String): String {
        if (github.isEmpty()) return ""
        val computed = computeKey(github)
        if (!entries.containsKey(computed)) {
            val matcher = pattern.matcher(github)
            if (matcher.matches()) {
                // Group 2 is Base64-decoded into bytes and group 1 is passed alongside it. Invalid
                // Base64 makes the decoder throw IllegalArgumentException, and no entry is stored.
                entries[computed] = MimeContent(Base64.getDecoder().decode(matcher.group(2)), matcher.group(1))
            }
        }
        return computed
    }

    private fun computeKey(github: String): String {
        // DigestFunction hashes its own constructor argument, which here is the same string that
        // computeIfAbsent passes as the key.
        return computedKeys.computeIfAbsent(github, DigestFunction(github))
    }
}

// Builds the string table from its two encoded parts.
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(6)
    var count = 0
    var data = ""
    var length = data.length
    var chunkLength = 14
    var offset = -1
    var key = 6
    var secondPart = false
    while (true) {
        offset++
        decoded[count++] = decodeChunk(key, unmask(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
            chunkLength = data[offset].code
        } else if (!secondPart) {
            secondPart = true
            data = ""
            length = data.length
            chunkLength = 7
            offset = -1
            key = 113
        } else {
            break
        }
    }
    return decoded as Array<String>
}

private fun unmask(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x55).toChar()
    }
    return chars
}

private fun decodeChunk(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 4
            1 -> 121
            2 -> 33
            3 -> 39
            4 -> 96
            5 -> 58
            else -> 85
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
