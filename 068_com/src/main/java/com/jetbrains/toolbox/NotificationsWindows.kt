/*
 * Shows info and error messages through a shared UI state after shortening long ones, and ignores
 * update counts and progress. A string table object supplies the suffix added to shortened text.
 * The table is built once, on first use, by splitting an encoded string into length-prefixed
 * entries and XOR-decoding each entry.
 */
package com.jetbrains.toolbox

class NotificationsWindows(private val uiGlobalState: UIGlobalState) : Notifications {
    companion object {
    
    /**
     * Messages over 255 chars keep their first 252 chars plus strings[2], so a 300-char message
     * becomes 252 chars followed by that suffix.
     */
    fun cutMessage(message: String): String {
        return if (message.length > 255)
        message.substring(0, 252) + StringPool.strings[2]
        else message
    }
}

    override suspend fun showInfoMessage(message: String) {
        uiGlobalState.showNotification(cutMessage(message))
    }

    /**
     * Errors take the same path as info messages, so the UI shows both alike.
     */
    override suspend fun showErrorMessage(message: String) {
        uiGlobalState.showNotification(cutMessage(message))
    }

    /**
     * This override and the next do nothing, so update counts and progress never reach the UI.
     */
    override fun setUpdatesCount(count: Long) {}

    override fun setProgress(progress: ProgressData) {}









}


private fun stringToChars(str: String): CharArray {
    val chars: CharArray = str.toCharArray();

    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 'B'.code).toChar()
    }

    return chars;
}

private fun decryptString(seed: Int, chars: CharArray): String {
    var sh1 = seed
    var k = 0;
    val decrypted = CharArray(chars.size)
    val length = chars.size

    while (k < length) {
        val ch = chars[k]
        var tmp: Int
        // The key repeats every seven positions, so index 8 uses 8 % 7 = 1 and gets 53.
        tmp = when (k % 7) {
            0 -> 79
            1 -> 53
            2 -> 123
            3 -> 1
            4 -> 4
            5 -> 42
            6 -> 66
            else -> 66
        }
        // Each char is XORed with the seed XORed with the position key, so seed 21 and key 53 give
        // a mask of 32.
        val decryptedChar = (ch.code xor (sh1 xor tmp)).toChar()
        decrypted[k] = decryptedChar
        k = k + 1
    }

    return String(decrypted).intern()
}

// Decodes the XOR-encoded string table; the first entry has length 7, each later entry is prefixed by its length char.
internal object StringPool {
    var strings: Array<String> = Array(3) { "" }

    init {
        val encryptedStringsWithLengths = ""
        val length = encryptedStringsWithLengths.length
        var len = 7
        var i = -1
        var k = 0;
        while (true) {
            i++
            strings[k++] = decryptString(21, stringToChars(encryptedStringsWithLengths.substring(i, i + len)))
            i += len
            if (i >= length) {
                break
            }
            // The char after each entry gives the next entry's length as its code, and the i++ at
            // the top of the loop steps past it.
            len = encryptedStringsWithLengths[i].code
        }
    }
}
