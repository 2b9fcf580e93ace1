package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Binding for the Win32 GetACP call; falls back to a stub returning 0 when the library cannot be loaded.
 */
internal interface Win32Nls : StdCallLibrary {
    companion object {
        val INSTANCE: Win32Nls = Native.load(decode(62, prepareChars("")), Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS) ?: object : Win32Nls {
            override fun GetACP(): Int {
                return 0
            }
        }

        // Strings are stored encoded and decoded on class initialization
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 19
                    1 -> 54
                    2 -> 3
                    3 -> 49
                    4 -> 55
                    5 -> 110
                    else -> 95
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }


    @Suppress("FunctionName")
    fun GetACP() : Int;
}
