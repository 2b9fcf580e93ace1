/*
 * Declares a stdcall JNA binding that creates and releases a user environment block. The companion
 * loads it eagerly with Unicode options when it initializes. The library name comes from running a
 * literal through unmaskChars and decode with key 85. The result of Native.load is forced
 * non-null, so a load failure makes class initialization fail.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface Win32Userenv : StdCallLibrary {
    /**
     * On success lpEnvironment receives a block that must later be released with
     * DestroyEnvironmentBlock; inherit decides whether the current process environment is merged
     * in.
     */
    fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, phToken: WinNT.HANDLE, inherit: Boolean): Boolean
    fun DestroyEnvironmentBlock(pEnvironment: Pointer): Boolean

    companion object {
        val INSTANCE: Win32Userenv

        init {
            val libraryName = decode(85, unmaskChars(""))
            INSTANCE = Native.load(
                libraryName,
                Win32Userenv::class.java,
                W32APIOptions.UNICODE_OPTIONS
            )!!
        }

        private fun unmaskChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-character input is XORed with 0x70 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            return chars
        }

        /**
         * The mask cycles every 7 positions; with key 85, position 0 uses 85 xor 70 = 19.
         */
        private fun decode(key: Int, chars: CharArray): String {
            var position = 0
            while (chars.size > position) {
                val mask = when (position % 7) {
                    0 -> 70
                    1 -> 116
                    2 -> 40
                    3 -> 83
                    4 -> 118
                    5 -> 94
                    else -> 112
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
                position++
            }
            return String(chars).intern()
        }
    }
}
