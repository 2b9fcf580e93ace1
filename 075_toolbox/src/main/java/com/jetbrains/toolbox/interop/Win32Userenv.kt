/*
 * Declares JNA bindings for two Win32 calls that create and release a user environment block, and
 * loads the native library once into the companion's INSTANCE with JNA's Unicode options. The
 * library name is built when the class loads, by running a stored string through prepareChars and
 * then decodeString.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface Win32Userenv : StdCallLibrary {

    /**
     * Fills lpEnvironment with the environment of the user behind phToken; inherit merges in the
     * current process environment; false signals failure.
     */
    fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, phToken: WinNT.HANDLE, inherit: Boolean): Boolean
    /**
     * Call once for each block a successful CreateEnvironmentBlock returned.
     */
    fun DestroyEnvironmentBlock(pEnvironment: Pointer): Boolean

    companion object {
        val INSTANCE: Win32Userenv = Native.load(decodeString(50, prepareChars("")), Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS)!!

        // Turns a stored string into the character array that decodeString works on.
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        // Decodes a string kept in obfuscated form.
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 4
                    1 -> 89
                    2 -> 28
                    3 -> 45
                    4 -> 127
                    5 -> 106
                    else -> 29
                }
                // With key 50 at index 0, the mask is 4, so the character is XORed with 50 xor 4 =
                // 54.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
