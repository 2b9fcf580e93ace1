/*
 * Exposes the Windows GetACP call through a JNA stdcall library loaded with Unicode options. If
 * loading yields null, an inline object that answers 0 is used instead.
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
        /**
         * The elvis fallback keeps INSTANCE non-null, so callers need no null check and get 0 from
         * GetACP whenever the fallback is in use.
         */
        val INSTANCE: Win32Nls = Native.load(decode(13, prepare("")), Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS) ?: object : Win32Nls {
            @rP
            override fun GetACP(): Int = 0
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x4b).toChar()
            }
            return chars
        }

        // Decodes an encrypted constant with a position-dependent XOR mask
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // As in the other interop decoders, the mask cycles with a period of seven; here
                // it is combined with key 13.
                val mask = when (i % 7) {
                    0 -> 61
                    1 -> 35
                    2 -> 73
                    3 -> 66
                    4 -> 37
                    5 -> 22
                    else -> 75
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
