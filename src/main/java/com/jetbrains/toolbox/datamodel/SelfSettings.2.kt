/*
 * Supplies shared settings constants: a privacy-policy settings key and a date-time pattern come
 * from a string table unpacked once by decodeStrings, which cuts the packed text into chunks and
 * runs each through toChars and then xorDecode.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Duration
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Declared before the constants that index into it, because top-level properties initialize in
 * textual order.
 */
private val STRINGS: Array<String> = decodeStrings()

@JvmField
val PRIVACY_POLICY_SETTINGS_VERSION_KEY: String = STRINGS[2]
val TOOLBOX_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern(STRINGS[1]).withZone(ZoneId.systemDefault())

val DEFAULT_DOWNLOAD_TIMEOUT = Duration.ofMinutes(10)

// Unpacks the encoded string table: chunks are stored back to back, each one after the first preceded by its length.
private fun decodeStrings(): Array<String> {
    val strings = arrayOfNulls<String>(3)
    var index = 0
    val packed = ""
    val length = packed.length
    var chunkLength = '2'.code
    var pos = -1
    while (true) {
        // Steps past the length character, or from -1 to 0 on the first pass.
        pos++
        strings[index++] = xorDecode(110, toChars(packed.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos >= length) {
            break
        }
        chunkLength = packed[pos].code
    }
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
}

private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // A one-character chunk gets an extra XOR with 0x71.
        chars[0] = (chars[0].code xor 0x71).toChar()
    }
    return chars
}

private fun xorDecode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every seven positions and is XORed with key before use.
        val mask = when (i % 7) {
            0 -> 61
            1 -> 125
            2 -> 96
            3 -> 5
            4 -> 118
            5 -> 9
            else -> 113
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
