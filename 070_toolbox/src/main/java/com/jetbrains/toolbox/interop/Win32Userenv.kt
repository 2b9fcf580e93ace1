/*
 * Binds the Windows userenv library through JNA with Unicode options, so Kotlin can create and
 * free a user's environment block; the library name is decoded from a string by xorDecode after
 * toChars when the companion initialises.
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
     * On success lpEnvironment receives a new block, which must later be released by passing it to
     * DestroyEnvironmentBlock.
     */
    fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, phToken: c_2, inherit: Boolean): Boolean
    fun DestroyEnvironmentBlock(pEnvironment: Pointer): Boolean

    companion object {
        /**
         * There is no platform check here, so the first use of INSTANCE triggers the load.
         */
        val INSTANCE: Win32Userenv = Native.load(
            xorDecode(66, toChars("")), Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS
        )!!

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 113
                    1 -> 86
                    2 -> 79
                    3 -> 47
                    4 -> 49
                    5 -> 124
                    else -> 95
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
