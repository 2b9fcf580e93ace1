/*
 * Checks an action's progress for an error and, when there is one, prompts the user on a separate
 * coroutine so the caller does not wait. A private xor decoder with its own key table initializes
 * one file string.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private val decodedText: String = decodeText(3, xorChars(""))

fun checkUpdateError(impl: ApplicationManagerImpl, progress: ActionProgress) {
    // An empty error string counts as no error, so no coroutine is launched.
    if (progress.error.isNotEmpty()) {
        // GlobalScope ties the prompt to no caller's lifecycle; checkUpdateError returns at once
        // while promptUpdateError suspends on the snackbar.
        GlobalScope.launch {
            promptUpdateError(impl, progress)
        }
    }
}

private fun xorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // single-character input gets an extra xor
        chars[0] = (chars[0].code xor 0x3d).toChar()
    }
    return chars
}

private fun decodeText(num: Int, encryptedText: CharArray): String {
    // This is the same per-index xor as the other decoders, but with num 3 and this file's seven
    // keys.
    encryptedText.indices.forEach { i ->
        encryptedText[i] = (encryptedText[i].code xor (num xor when (i % 7) {
            0 -> 24
            1 -> 54
            2 -> 38
            3 -> 8
            4 -> 38
            5 -> 29
            6 -> 61
            else -> 0
        })).toChar()
    }

    return String(encryptedText).intern()
}
