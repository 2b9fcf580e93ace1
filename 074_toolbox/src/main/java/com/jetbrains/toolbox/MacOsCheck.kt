/*
 * Reports whether the app runs on macOS and the environment's lazyDir equals a string that is
 * decoded once, on first use. Because invoke delegates to isMacOs, the object can be passed
 * wherever a no-argument Boolean function is expected.
 */
package com.jetbrains.toolbox

import com.sun.jna.Platform

object MacOsCheck : Function0<Boolean> {
    override fun invoke() : Boolean {
        return isMacOs()
    }

    private val expectedArch: String by lazy {
        decryptString(113, toXorChars(""))
    }

    /**
     * Because of &&, the environment is queried only on macOS.
     */
    fun isMacOs() = Platform.isMac() && AppEnvironment.getInstance().lazyDir == expectedArch

    /**
     * A one-char input has its char XORed once more before decoding, and longer input passes
     * through unchanged.
     */
    private fun toXorChars(it: String): CharArray {
        val result = it.toCharArray()
        if (result.size < 2) {
            result[0] = (result[0].code xor 100).toChar()
        }
        return result
    }

    /**
     * Each char is XORed with seed xor a key picked by pos % 7, so positions 0 and 7 share a key,
     * and the result is interned.
     */
    private fun decryptString(seed: Int, chars: CharArray): String {
        val length = chars.size
        for (pos in 0 until length) {
            val key = 
            when (pos % 7) {
                0 -> 111
                1 -> 4
                2 -> 72
                3 -> 62
                4 -> 26
                5 -> 112
                else -> 100
            }
            chars[pos] = (chars[pos].code xor (seed xor key)).toChar()
        }
         return String(chars).intern()
    }
}
