package com.jetbrains.toolbox

import kotlin.concurrent.withLock
import kotlinx.coroutines.runBlocking

private val strings: Array<String> = buildStrings()

// Entries are stored back to back; each one after the first is preceded by a char holding its length.
private fun buildStrings(): Array<String> {
    val result = arrayOfNulls<String>(2)
    val plain = ""
    var idx = 0
    var i = 0
    val total = plain.length
    var size = '\n'.code
    while (true) {
        val key = 107
        val chunk = plain.substring(i, i + size)
        val chars = stringToXorChars(chunk)
        result[idx++] = xorCipher(key, chars)
        i += size
        if (i >= total) break
        size = plain[i].code
        i++
    }
    return result.requireNoNulls()
}

private fun stringToXorChars(str: String): CharArray {
    val chars = str.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5B).toChar()
    }
    return chars
}

private fun xorCipher(key: Int, data: CharArray): String {
    for (i in data.indices) {
        val maskByte = when (i % 7) {
            0 -> 0x0B
            1 -> 0x4F
            2 -> 0x22
            3 -> 0x50
            4 -> 0x28
            5 -> 0x15
            else -> 0x5B
        }
        data[i] = (data[i].code xor (key xor maskByte)).toChar()
    }
    return (String(data)).intern()
}

/**
 * Holds [lock] while running the nested block, blocking the current thread until it completes.
 */

internal suspend fun AppConstants.lockedBlock() {
    lock.withLock {
        runBlocking { syncLocalApplications() }
    }
}
