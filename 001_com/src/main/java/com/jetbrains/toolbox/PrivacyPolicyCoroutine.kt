/*
 * Passes the acceptance flag and storage id unchanged to recordConsent on the UserConsent
 * receiver, while a private string table is built once when the file's top-level values are
 * initialised.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

private val strings: Array<String> = buildStrings()

// Entries are stored back to back; each one after the first is preceded by a char holding its length.
private fun buildStrings(): Array<String> {
    val result = arrayOfNulls<String>(2)
    val plain = ""
    var idx = 0
    var i = 0
    val total = plain.length
    // Chunk lengths are char codes: the first one here, each later one in the char just before its
    // chunk.
    var size = '\n'.code
    while (true) {
        val key = 118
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
    // Only one-character chunks get this extra XOR before the positional cipher.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5B).toChar()
    }
    return chars
}

private fun xorCipher(key: Int, data: CharArray): String {
    for (i in data.indices) {
        val maskByte = when (i % 7) {
            0 -> 0x65
            1 -> 0x69
            2 -> 0x59
            3 -> 0x4E
            4 -> 0x72
            5 -> 0x20
            else -> 0x5B
        }
        // Each char is XORed with the key combined with a mask picked by index modulo 7, so index
        // 8 reuses the index-1 mask.
        data[i] = (data[i].code xor (key xor maskByte)).toChar()
    }
    return (String(data)).intern()
}

/**
 * Records whether the user accepted the privacy policy.
 */

internal suspend fun UserConsent.privacyPolicy(key: CoroutineScope, isAccepted: Boolean, storageId: String) {
    recordConsent(isAccepted, storageId)
}
