/*
 * Handles a failure by handing the throwable and the second entry of a file-local decoded string
 * table to Logger.b, then dispatching Unit on the manager's resets. The table is built once, when
 * first used, by walking a length-prefixed string and XOR-decoding each segment with a key of 122
 * mixed with a seven-step mask.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.StatusFlow
import org.tinylog.kotlin.Logger

internal suspend fun `errorLogCoroutine`(e: Throwable, manager: StatusFlow): Unit {
    Logger.b(e, strings[1])
    manager.resets.dispatch(Unit)
    return Unit
}

// Decodes the encrypted string table of this file.
private val strings: Array<String> = run {
    // Holds three slots, and index advances by one per decoded segment.
    val ss = Array(3) { "" }
    var index = 0
    val symbolToXorBits: String = ""
    val len: Int = symbolToXorBits.length
    // This is the length of the first segment. Later lengths are read from the char that follows
    // each segment.
    var character: Char = '/'
    var startIndex: Int = -1
    while (true) {
        startIndex++
        val a = symbolToXorBits.substring(startIndex, startIndex + character.code)
        val b = a.toXorChars()
        val decryptedString = decryptString(122, b)
        ss[index++] = decryptedString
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
        // Only single-char segments get this extra XOR before the masked pass.
        chars[0] = (chars[0].code xor 122).toChar()
    }
    return chars
}

private fun decryptString(initialKey: Int, encryptedChars: CharArray): String {
    var charIndex = 0
    while (charIndex < encryptedChars.size) {
        // The mask repeats every seven chars, so chars 0 and 7 use the same key.
        val xorKey = initialKey xor when (charIndex % 7) {
            0 -> 120
            1 -> 1
            2 -> 97
            3 -> 74
            4 -> 63
            5 -> 93
            else -> 122
        }
        encryptedChars[charIndex] = (encryptedChars[charIndex].code xor xorKey).toChar()
        charIndex++
    }
    return String(encryptedChars).intern()
}
