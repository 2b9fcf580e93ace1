package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import kotlin.rQ

/**
 * Wraps the method GetACP.
 */
internal
interface Win32Nls : StdCallLibrary {

    /**
     * Retrieves the current Windows ANSI code page identifier for the operating system.
     *
     * @return The current Windows ANSI code page identifier for the operating system.
     */
    @rQ
    fun GetACP(): Int


    companion object {
        val INSTANCE: Win32Nls = Native.load(
                decode(63, unmask("")),
                Win32Nls::class.java,
                W32APIOptions.UNICODE_OPTIONS
        ) ?: object : Win32Nls {
            @rQ
            override fun GetACP() = 0
        }

        // Decoding of the packed library name.
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x10).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 53
                    1 -> 41
                    2 -> 26
                    3 -> 74
                    4 -> 23
                    5 -> 20
                    else -> 16
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
