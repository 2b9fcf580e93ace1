/*
 * Declares a Unicode JNA binding for creating and destroying Win32 environment blocks. The library
 * name is decoded from a string when the companion initializes. A block obtained through
 * CreateEnvironmentBlock is released by passing its pointer to DestroyEnvironmentBlock.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT.HANDLE
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Win32 calls for creating and destroying environment blocks.
 */
@Suppress("FunctionName")
internal interface Win32Userenv : StdCallLibrary {
    companion object {
        /**
         * The !! makes a null load result throw while the companion initializes, so INSTANCE is
         * never null afterwards.
         */
        val INSTANCE=
            Native.load(decode(105, prepareChars("")), Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS)!!

        // Strings are stored encoded and decoded on class initialization
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 54
                    1 -> 50
                    2 -> 2
                    3 -> 106
                    4 -> 54
                    5 -> 73
                    else -> 28
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }


    /**
     * On success, the block's address is written into lpEnvironment. The inherit flag controls
     * whether the current process environment is included.
     */
    fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, phToken: HANDLE, inherit: Boolean): Boolean

    /**
     * Pass the pointer that CreateEnvironmentBlock stored in lpEnvironment.
     */
    fun DestroyEnvironmentBlock(pEnvironment: Pointer): Boolean
}
