/*
 * Tells whether the JVM runs on Mac and OsType's lazily fetched user name equals a value decoded
 * once when the object loads. The check short-circuits, so the user name is never requested off
 * Mac.
 */
package com.jetbrains.toolbox

import com.sun.jna.Platform

object MacOsCheck : () -> Boolean {
    // Stored encoded and decoded once when the object is loaded.
    private val expectedValue = decodeChars(18, prepareChars(""))
    override fun invoke(): Boolean = isMacAndMatches()

    fun isMacAndMatches(): Boolean {
        return Platform.isMac() && OsType.getLazyUserName() == expectedValue
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7f).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 38
                1 -> 94
                2 -> 74
                3 -> 15
                4 -> 54
                5 -> 122
                else -> 127
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
