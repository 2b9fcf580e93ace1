/*
 * Builds a platform tag and a user-agent string from the detected operating system, taking fixed
 * text from a table that is decoded once when the file is initialized. unpack splits the packed
 * text into length-prefixed entries, and each entry goes through prepare and then decrypt. The
 * table must be declared before the properties because top-level properties initialize in order.
 * On Linux the agent adds platform and version from FileUtils.sharedState, and on macOS and
 * Windows it adds a system property.
 */
@file:JvmName("AgentInfo")

package com.jetbrains.toolbox

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

// Decoded string table; declared first so the properties below can use it.
private val strings: Array<String?> = arrayOfNulls<String>(8).also {
    // unpack returns the next free slot, so the second chunk's entries follow the first chunk's.
    val next = unpack("", 8, 118, it, 0)
    unpack("", 7, 110, it, next)
}

/**
 * The checks run in order with Linux first, and an unrecognized platform gets strings[2].
 */
val platformTag = when {
    PlatformInfo.instance.isLinux -> strings[5] as String
    PlatformInfo.instance.isMac -> strings[0] as String
    PlatformInfo.instance.isWindows -> strings[6] as String
    else -> strings[2] as String
}

val userAgent = when {
    PlatformInfo.instance.isLinux -> {
        // The result is the tag, a slash, the lowercased platform, a space and the version,
        // trimmed at both ends.
        val state = FileUtils.sharedState
        (platformTag + '/' + state.platform.lowercase(Locale.getDefault()) + ' ' + state.version).trim()
    }

    PlatformInfo.instance.isMac || PlatformInfo.instance.isWindows ->
        "$platformTag ${System.getProperty(strings[1] as String)}"

    else ->
        platformTag
}

val initialized = AtomicBoolean(false)

// Each chunk holds length-prefixed entries; the first entry's length is passed in.
private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
    var index = start
    var length = firstLength
    var offset = 0
    while (true) {
        into[index++] = decrypt(key, prepare(packed.substring(offset, offset + length)))
        offset += length
        if (offset >= packed.length) {
            return index
        }
        // The next length is a character code, so a prefix character with code 5 means the next
        // entry is five characters long.
        length = packed[offset].code
        offset++
    }
}

private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        // Only one-character entries get this extra XOR before decrypt.
        chars[0] = (chars[0].code xor 6).toChar()
    }
    return chars
}

private fun decrypt(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 100
            1 -> 51
            2 -> 16
            3 -> 56
            4 -> 103
            5 -> 15
            else -> 6
        }
        // For example, with key 118 at index 0 the mask is 100, so the character is XORed with 118
        // xor 100 = 18.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
