/*
 * Binds GetACP through JNA to read the ANSI code page Windows is using. The companion loads the
 * library once, under a name built from a character array. If the load expression yields null, it
 * substitutes an object whose GetACP returns 0.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface Win32Nls : StdCallLibrary {
    fun GetACP(): Int

    companion object {
        val INSTANCE: Win32Nls = Native.load(
            decodeString(
                6, toDecodableChars("")
            ),
            Win32Nls::class.java,
            W32APIOptions.UNICODE_OPTIONS
        ) ?: object : Win32Nls {
            // Fallback result: callers get 0 here instead of a code page number.
            override fun GetACP(): Int {
                return 0
            }
        }

        private fun toDecodableChars(s: String): CharArray {
            val cs = s.toCharArray()
            // A single-character input has its char XORed with 8; longer inputs pass through as
            // is.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 8).toChar()
            }
            return cs
        }

        // Restores an obfuscated string by XOR with a position-dependent key.
        private fun decodeString(i: Int, cs: CharArray): String {
            // Each index uses the key i XOR a table entry chosen by idx % 7; with i = 6, index 0
            // uses 6 xor 44 = 42.
            var len = (cs.size)
            var idx = 0
            while ((len) > idx) {
                val xorNum1 = idx % 7
                val xorNum2 =
                    (
                            (i) xor
                                    (
                                            when (xorNum1) {
                                                0 -> 44
                                                1 -> 25
                                                2 -> 117
                                                3 -> 7
                                                4 -> 90
                                                5 -> 27
                                                6 -> 8
                                                else -> 71 xor 57
                                            }
                                            )
                                    )
                cs[idx] = cs[idx].code.xor(xorNum2).toChar()
                idx++
            }
            // Interning makes equal results share one String instance.
            return (String(cs) as java.lang.String).intern()
        }
    }
}
