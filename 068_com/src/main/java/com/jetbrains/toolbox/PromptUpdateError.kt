/*
 * Shows a snackbar with an update error message and, if the user answers true, schedules an
 * application list refresh as a user request. This is the suspend half that checkUpdateError's
 * coroutine runs.
 */
package com.jetbrains.toolbox

private val decodedText: String = decodeText(19, xorChars(""))

suspend fun promptUpdateError(impl: ApplicationManagerImpl, progress: ActionProgress) {
    val result = impl.snackbarManager.showSnackbar(SnackbarInfo.updateError(progress.error))
    // Comparing with true treats null and false the same way, so a dismissal does nothing.
    if (result == true) {
        impl.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
    }
}

private fun xorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // single-character input gets an extra xor
        chars[0] = (chars[0].code xor 0x7b).toChar()
    }
    return chars
}

private fun decodeText(num: Int, encryptedText: CharArray): String {
    // The array is changed in place, then copied into a String and interned.
    encryptedText.indices.forEach { i ->
        encryptedText[i] = (encryptedText[i].code xor (num xor when (i % 7) {
            0 -> 102
            1 -> 8
            2 -> 112
            3 -> 17
            4 -> 105
            5 -> 53
            6 -> 123
            else -> 0
        })).toChar()
    }

    return String(encryptedText).intern()
}
