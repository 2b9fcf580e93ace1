/*
 * Returns true only on macOS when the lazily obtained data directory equals a fixed value, which
 * is decoded once when the object is initialized.
 */
package com.jetbrains.toolbox

import com.sun.jna.Platform

internal object MacOsCheck : kotlin.jvm.functions.Function0<Boolean> {
    private val expectedDataDir: String = decode(12, unmask(""))

    override fun invoke(): Boolean {
        // Platform.isMac() is tested first, so the data directory is fetched only on macOS.
        return Platform.isMac() && PlatformInfo.getLazyDataDir() == expectedDataDir
    }

    // The compared value is stored masked and restored at class load.
    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3c).toChar()
        }
        return chars
    }

    /**
     * XORs each character with the key combined with a mask that repeats every seven positions,
     * then interns the resulting string.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 122
                1 -> 85
                2 -> 112
                3 -> 9
                4 -> 96
                5 -> 13
                else -> 60
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
