/*
 * Picks the ErrorDialogService implementation for the current operating system and exposes a title
 * string. That string comes from a two-entry table decoded once with the same segment-and-XOR
 * scheme used elsewhere in the package.
 */
package com.jetbrains.toolbox

object NotifierFactory {
    /**
     * Built once when the object initialises, before title or createNotifier can be used.
     */
    private val strings: Array<String> = decodeStrings()

    val title: String
        get() = strings[1]

    /**
     * The checks run in order Linux, Windows, Mac, and the first match wins. Any other OS gets
     * LoggingProgressReporter, and only the Windows branch uses uiApi.
     */
    fun createNotifier(uiApi: Gate): ErrorDialogService {
        return when {
            OsType.isLinux() -> DBusNotifier()
            OsType.isWindows() -> MessageForwarder(uiApi)
            OsType.isMac() -> MacNotificationReporter()
            else -> LoggingProgressReporter()
        }
    }

    /**
     * A single block fills both slots from index 0, so the returned index is not needed.
     */
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(2)
        unpack("", 5, 98, decoded, 0)
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    // Splits a packed block into length-prefixed segments and decrypts each one.
    private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var next = start
        var length = firstLength
        var index = -1
        while (true) {
            index++
            out[next++] = decrypt(key, mask(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) return next
            length = packed[index].code
        }
    }

    /**
     * Only a one-character segment is XORed, here with 0x39.
     */
    private fun mask(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x39).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key xor a salt cycling every 7 positions; with key 98, position 0
     * uses 98 xor 17 = 115.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val salt = when (position % 7) {
                0 -> 17
                1 -> 91
                2 -> 27
                3 -> 89
                4 -> 75
                5 -> 32
                else -> 57
            }
            chars[position] = (chars[position].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
