/*
 * Derives an OS name and a user-agent string from the current platform, using a string table
 * decoded once at file load with the same length-prefixed XOR scheme. On Linux the agent adds the
 * lowercased first and the second component from getSharedInstance. On macOS and Windows it
 * appends a system property, and on other platforms it is the OS name alone.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Starts false, and nothing in this file changes it.
 */
val sent: AtomicBoolean = AtomicBoolean(false)

/**
 * Top-level properties initialize in declaration order, so this must stay above osName and
 * userAgent, which read it.
 */
private val strings: Array<String> = decodeStrings()

val osName: String = when {
    Settings.isLinuxOs() -> strings[4]
    Settings.isMacOs() -> strings[0]
    Settings.isWindowsOs() -> strings[5]
    else -> strings[1]
}

val userAgent: String = run {
    when {
        Settings.isLinuxOs() -> {
            val distro = getSharedInstance()
            "$osName/${distro.component1().toLowerCase()} ${distro.component2()}".trim()
        }
        Settings.isMacOs() || Settings.isWindowsOs() -> "$osName ${System.getProperty(strings[2])}"
        else -> osName
    }
}

// Decodes the two length-prefixed string blocks into the string table
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(8)
    val count = decodeBlock("", 8, 48, decoded, 0)
    decodeBlock("", 56, 37, decoded, count)
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
}

private fun decodeBlock(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var index = 0
    while (true) {
        // Chunk lengths after the first come from the character following each chunk.
        out[count++] = xorDecrypt(key, block.substring(index, index + length).toXorChars())
        index += length
        if (index >= block.length) return count
        length = block[index].code
        index++
    }
}

private fun String.toXorChars(): CharArray {
    val chars = toCharArray()
    if (chars.size < 2) {
        // Single-character chunks get an extra XOR first.
        chars[0] = (chars[0].code xor 0x15).toChar()
    }
    return chars
}

private fun xorDecrypt(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 114
            1 -> 25
            2 -> 127
            3 -> 82
            4 -> 15
            5 -> 102
            else -> 21
        }
        // The mask cycles over seven values by position and is combined with the key.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
