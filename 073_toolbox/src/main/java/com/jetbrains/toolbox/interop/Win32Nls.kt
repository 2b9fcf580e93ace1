/*
 * Binds GetACP, which reads the Windows active ANSI code page, through a library whose name is
 * decoded at companion initialization. If Native.load yields null, INSTANCE becomes a local object
 * whose GetACP returns 0, so callers always get a non-null instance.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface Win32Nls : StdCallLibrary {
    fun GetACP(): Int

    companion object {
        val INSTANCE: Win32Nls = Native.load<Win32Nls>(
            decodeString(
                51,
                toXorChars("")
            ), Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS
        ) ?: object : Win32Nls {
            // A result of 0 therefore marks the fallback rather than a code page reported by
            // Windows.
            override fun GetACP(): Int = 0
        }

        // XORs each character with the key and a position-dependent mask.
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 characters and is XORed with key 51 before it is
                // applied.
                val mask = when (index % 7) {
                    0 -> 77
                    1 -> 68
                    2 -> 3
                    3 -> 42
                    4 -> 20
                    5 -> 24
                    else -> 107
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return chars.concatToString().intern()
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            // Only one-character inputs are pre-XORed with 107.
            if (cs.size < 2)
                cs[0] = (cs[0].code xor 107).toChar()
            return cs
        }
    }

}
