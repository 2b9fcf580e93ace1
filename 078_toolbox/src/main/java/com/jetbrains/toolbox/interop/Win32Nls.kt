/*
 * Exposes GetACP, which reports the active Windows ANSI code page, through a JNA library loaded
 * once into INSTANCE with Unicode options. decode and toChars rebuild the library name before that
 * load.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import kotlin.rP

interface Win32Nls : StdCallLibrary {
    @rP
	fun GetACP(): Int

    companion object {
        // Falls back to a stub reporting code page 0 when the library is not loaded
        val INSTANCE: Win32Nls = Native.load(decode(110, toChars("")), Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS)
            ?: object : Win32Nls {
                @rP
                override fun GetACP(): Int = 0
            }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Arrays shorter than two chars get their first char XORed with 3 before decode runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        // Decodes an obfuscated string constant
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 0x79
                    1 -> 0x5
                    2 -> 0x1c
                    3 -> 0x60
                    4 -> 0x49
                    5 -> 0x18
                    else -> 0x3
                }
                // XOR with key xor the position mask is its own inverse, so applying it twice
                // gives back the input.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
