/*
 * Builds a settings action that adds a channel to the ordering, keyed by its application type and
 * channel id. A private xor-based decoder initializes one file-level string.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.SelfSettings

private val decodedText: String = decodeText(20, xorChars(""))

/**
 * Returns a lambda instead of applying the change, so the caller decides when it runs and on which
 * SelfSettings instance.
 */
fun addOrderingAction(channel: LocalChannel): (SelfSettings) -> Unit {
    return {
        it.addItemToOrdering(channel.applicationType, channel.channelId)
    }
}

private fun xorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // single-character input gets an extra xor
        chars[0] = (chars[0].code xor 0x3c).toChar()
    }
    return chars
}

private fun decodeText(num: Int, encryptedText: CharArray): String {
    // Each character is xored with num combined with a key chosen by its index modulo 7, so the
    // key pattern repeats every seven characters.
    encryptedText.indices.forEach { i ->
        encryptedText[i] = (encryptedText[i].code xor (num xor when (i % 7) {
            0 -> 98
            1 -> 113
            2 -> 2
            3 -> 103
            4 -> 3
            5 -> 74
            6 -> 60
            else -> 0
        })).toChar()
    }

    // Interning makes equal decoded strings share one instance.
    return String(encryptedText).intern()
}
