/*
 * Logs the third entry of a file-local decoded string table at info level, then calls
 * reportPerformanceEnd on the receiver. The table is filled once from a length-prefixed string,
 * with each segment XOR-decoded using a key of 83 mixed with a seven-step mask.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.StatisticsReporter
import org.tinylog.kotlin.Logger

internal suspend fun StatisticsReporter.`startLoggingCoroutine`(): Unit {

    // Reads the third slot, which the third segment fills.
    Logger.info(strings[2])
    reportPerformanceEnd()
    return Unit
}

// Decodes the encrypted string table of this file.
private val strings: Array<String> = run {
    val ss = Array(3) { "" }
    var index = 0
    val symbolToXorBits: String = ""
    val len: Int = symbolToXorBits.length
    var character: Char = '/'
    var startIndex: Int = -1
    while (true) {
        // Steps past the length char. For the first segment it moves from -1 to 0, since the first
        // length is not stored in the string.
        startIndex++
        val a = symbolToXorBits.substring(startIndex, startIndex + character.code)
        val b = a.toXorChars()
        val decryptedString = decryptString(83, b)
        ss[index++] = decryptedString
        // startIndex now points at the next segment's length char, or at or past the end, which
        // stops the loop.
        startIndex += character.code
        if (startIndex >= len) {
            break
        }
        character = symbolToXorBits[startIndex]
    }
    ss
}

private fun String.toXorChars(): CharArray {
    val chars: CharArray = toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 125).toChar()
    }
    return chars
}

private fun decryptString(initialKey: Int, encryptedChars: CharArray): String {
    var charIndex = 0
    while (charIndex < encryptedChars.size) {
        val xorKey = initialKey xor when (charIndex % 7) {
            0 -> 80
            1 -> 97
            2 -> 78
            3 -> 92
            4 -> 17
            5 -> 73
            else -> 125
        }
        encryptedChars[charIndex] = (encryptedChars[charIndex].code xor xorKey).toChar()
        charIndex++
    }
    return String(encryptedChars).intern()
}
