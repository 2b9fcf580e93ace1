/*
 * Binds the Windows user-environment functions through JNA with Unicode options and loads the
 * library at class initialisation. The library name comes from decodeString applied to the output
 * of decodeChars, the same character transform used in the other files of this package but with
 * its own key and table.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.c_2
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface Win32Userenv : StdCallLibrary {
    /**
     * A block obtained here must later be passed to DestroyEnvironmentBlock to free it.
     */
    fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, phToken: c_2, inherit: Boolean): Boolean

    fun DestroyEnvironmentBlock(pEnvironment: Pointer): Boolean

    companion object {
        val INSTANCE: Win32Userenv = Native.load(decodeString(43, decodeChars("")), Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS)!!

        private fun decodeChars(_chars: String): CharArray {
            val chars = _chars.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x15).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor key xor when (i % 7) {
                    0 -> 30
                    1 -> 123
                    2 -> 37
                    3 -> 18
                    4 -> 127
                    5 -> 98
                    else -> 21
                }).toChar()
            }
            return chars.concatToString().intern()
        }
    }
}
