/*
 * Binds CreateEnvironmentBlock and DestroyEnvironmentBlock through JNA with Unicode options,
 * loading the library eagerly when the companion initialises. The library name comes from the
 * local prepare and decode helpers. A null load result fails through !! during class
 * initialisation.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Zlc
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface Win32Userenv : StdCallLibrary {
    /**
     * On success, lpEnvironment receives the block pointer, and inherit chooses whether the
     * current process environment is included.
     */
    fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, phToken: Zlc, inherit: Boolean): Boolean
    /**
     * Releases a block obtained from CreateEnvironmentBlock and expects exactly that pointer.
     */
    fun DestroyEnvironmentBlock(pEnvironment: Pointer): Boolean

    companion object {
        val INSTANCE: Win32Userenv =
            Native.load(decode(61, prepare("")), Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS)!!

        // Prepares an obfuscated literal for decoding.
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x43).toChar()
            }
            return chars
        }

        // Restores an obfuscated string literal.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Same scheme as the other interop helpers, but with this file's own masks and
                // prepare constant.
                val mask = when (i % 7) {
                    0 -> 62
                    1 -> 123
                    2 -> 115
                    3 -> 14
                    4 -> 85
                    5 -> 103
                    else -> 67
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
