/*
 * Serves as the ProjectsManager default factory: invoke calls error and never yields a manager,
 * and the message is produced once, toXorChars first, then decode.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.manager.ProjectsManager

internal object LocalProjectsManagerFallback : () -> ProjectsManager {
    private val message = decode(109, toXorChars(""))

    override fun invoke(): ProjectsManager = error(message)
}

/**
 * Leaves arrays of two or more chars untouched; shorter ones get char 0 XORed with decode's case-6
 * key.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5a).toChar()
    }
    return chars
}

/**
 * Walks every index, XORing in place with i xor the key for idx % 7; index 12 gives 12 % 7 = 5, so
 * key 0x67 applies.
 */
private fun decode(i: Int, chars: CharArray): String {
    for (idx in chars.indices) {
        val key = when (idx % 7) {
            0 -> 0x5f
            1 -> 0x5e
            2 -> 0x79
            3 -> 0x7a
            4 -> 0x6b
            5 -> 0x67
            else -> 0x5a
        }
        chars[idx] = (chars[idx].code xor (i xor key)).toChar()
    }
    return String(chars).intern()
}
