/*
 * Binds the Windows GetACP call through JNA and exposes it as a shared INSTANCE. The library name
 * is built with the same two-step xor scheme, using key 3, its own mask table and 0x6d as the
 * extra xor. If Native.load yields null, a fallback object answers 0.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface Win32Nls : StdCallLibrary {
    fun GetACP(): Int

    companion object {
        /**
         * Because of the elvis operator, callers always receive a non-null Win32Nls, whose GetACP
         * returns 0 when the fallback is used.
         */
        val INSTANCE: Win32Nls =
            Native.load(
                decodeString(3, prepareChars("")),
                Win32Nls::class.java,
                W32APIOptions.UNICODE_OPTIONS,
            ) ?: object : Win32Nls {
                override fun GetACP(): Int = 0
            }

        // Single-character strings get an extra xor before decoding
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6d).toChar()
            }
            return chars
        }

        // Xors every character with the key and a position-dependent mask
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each position uses the mask at its index modulo 7.
                val mask = when (i % 7) {
                    0 -> 44
                    1 -> 23
                    2 -> 67
                    3 -> 19
                    4 -> 7
                    5 -> 17
                    else -> 109
                }
                // At index 0, the character is xored with 3 xor 44 = 47. Applying the same step
                // again restores it.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
