/*
 * Builds the product name and user-agent string for the current operating system once, when the
 * file loads, from a table of decoded strings.
 */
@file:JvmName("UserAgentInfo")

package com.jetbrains.toolbox

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

// Строки файла хранятся зашифрованными и расшифровываются при загрузке
private val strings: Array<String> = decodeStrings()

/**
 * Top-level properties initialize in textual order, so strings must stay declared above this line.
 * Unknown systems fall back to entry 6.
 */
val productName: String = if (OsType.isLinux()) strings[5] else
    if (OsType.isMac()) strings[1] else
        if (OsType.isWindows()) strings[2] else strings[6]

/**
 * On Linux, the lowercased store name and version follow a slash and the result is trimmed. On
 * macOS and Windows, a system property named by entry 3 is appended after a space.
 */
val userAgent = if (OsType.isLinux()) "$productName/${
    FileUtils.getStore()
        .let { "${it.name.lowercase(Locale.getDefault())} ${it.version}" }
}".trim() else
    if (OsType.isMac() || OsType.isWindows()) "$productName ${System.getProperty(strings[3])}" else productName

/**
 * The private setter only stops reassignment of the reference, so callers can still change the
 * flag through set or compareAndSet.
 */
var initialized = AtomicBoolean(false)
    private set

/**
 * Uses the same two-source chunk scheme as the class decoder, with its own keys, mask table and
 * single-character xor; the second source is marked by key 14.
 */
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(8)
    var count = 0
    var source = ""
    var length = source.length
    var chunkLength = 53
    var key = 78
    var index = -1
    while (true) {
        index++
        decoded[count++] = decode(key, toChars(source.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < length) {
            chunkLength = source[index].code
            continue
        }
        if (key == 14) break
        // Второй зашифрованный блок
        source = ""
        length = source.length
        chunkLength = 7
        key = 14
        index = -1
    }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
}

private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x12).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 64
            1 -> 70
            2 -> 125
            3 -> 124
            4 -> 76
            5 -> 5
            else -> 18
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
