/*
 * Exposes the Windows GetACP call, which returns the identifier of the system's active ANSI code
 * page, through a JNA stdcall binding loaded with Unicode options. If loading yields null,
 * INSTANCE is instead an object whose GetACP returns 0.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface Win32Nls : StdCallLibrary {

    fun GetACP(): Int

    companion object {
        val INSTANCE: Win32Nls = Native.load(decodeString(120, toXorChars("")), Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS)
            ?: object : Win32Nls {
                override fun GetACP(): Int = 0
            }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        // XORs each char with the key and a position-dependent mask.
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 80
                    1 -> 5
                    2 -> 45
                    3 -> 107
                    4 -> 34
                    5 -> 108
                    else -> 30
                }
                // Each char is replaced in place, so the array passed in is modified and becomes
                // the result.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
