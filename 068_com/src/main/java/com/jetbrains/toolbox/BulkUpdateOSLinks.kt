/*
 * Defines a suspend extension on ApplicationHandler that refreshes one feed item by passing it to
 * onApplicationRefresh. The file also has its own private xor text decoder with separate keys.
 */
package com.jetbrains.toolbox

private val decodedText: String = decodeText(124, xorChars(""))

/**
 * Because it is private and suspend, it can only be called from coroutine code in this file.
 */
private suspend fun ApplicationHandler.refreshItem(item: LocalFeedItem) {
    onApplicationRefresh(item)
}

private fun xorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // single-character input gets an extra xor
        chars[0] = (chars[0].code xor 3).toChar()
    }
    return chars
}

private fun decodeText(num: Int, encryptedText: CharArray): String {
    // The key index wraps modulo 7, and the passed array is changed in place before it is copied
    // into the String.
    encryptedText.indices.forEach { i ->
        encryptedText[i] = (encryptedText[i].code xor (num xor when (i % 7) {
            0 -> 120
            1 -> 66
            2 -> 29
            3 -> 92
            4 -> 87
            5 -> 47
            6 -> 3
            else -> 0
        })).toChar()
    }

    return String(encryptedText).intern()
}
