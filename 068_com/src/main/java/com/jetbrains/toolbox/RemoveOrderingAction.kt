/*
 * Mirrors addOrderingAction by building a deferred settings action that removes a channel from the
 * ordering by application type and channel id. It also has a private xor text decoder.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.SelfSettings

private val decodedText: String = decodeText(64, xorChars(""))

/**
 * The channel is captured now, but its applicationType and channelId are read when the lambda
 * runs, not when it is built.
 */
fun removeOrderingAction(channel: LocalChannel): (SelfSettings) -> Unit {
    return {
        it.removeItemFromOrdering(channel.applicationType, channel.channelId)
    }
}

private fun xorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // single-character input gets an extra xor
        chars[0] = (chars[0].code xor 0x3e).toChar()
    }
    return chars
}

private fun decodeText(num: Int, encryptedText: CharArray): String {
    // Index modulo 7 picks the key, so characters seven positions apart use the same key.
    encryptedText.indices.forEach { i ->
        encryptedText[i] = (encryptedText[i].code xor (num xor when (i % 7) {
            0 -> 27
            1 -> 96
            2 -> 84
            3 -> 65
            4 -> 69
            5 -> 85
            6 -> 62
            else -> 0
        })).toChar()
    }

    return String(encryptedText).intern()
}
