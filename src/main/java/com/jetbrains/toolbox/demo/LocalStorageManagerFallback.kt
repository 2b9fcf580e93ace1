/*
 * Default factory for StorageManager: invoke calls error and never returns a manager, and its
 * message is computed once at object initialization by decode over toXorChars.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.settings.StorageManager

internal object LocalStorageManagerFallback : () -> StorageManager {
    private val message = decode(39, toXorChars(""))

    override fun invoke(): StorageManager = error(message)
}

/**
 * Alters only arrays shorter than two chars, XORing char 0 with 0x01, which matches decode's
 * case-6 key.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x01).toChar()
    }
    return chars
}

/**
 * Rewrites chars in place with i xor a key picked by idx % 7; index 19 gives 19 % 7 = 5, so key
 * 0x02 applies.
 */
private fun decode(i: Int, chars: CharArray): String {
    for (idx in chars.indices) {
        val key = when (idx % 7) {
            0 -> 0x3f
            1 -> 0x63
            2 -> 0x0e
            3 -> 0x68
            4 -> 0x45
            5 -> 0x02
            else -> 0x01
        }
        chars[idx] = (chars[idx].code xor (i xor key)).toChar()
    }
    return String(chars).intern()
}
