/*
 * Binds four Windows credential-store functions through JNA with Unicode options, so the String
 * parameters are passed as wide strings. The library name is built when the companion initializes,
 * using the two private character transforms below.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface CredAdvapi32 : StdCallLibrary {

    /**
     * On success, pcredential receives native memory that must be released with CredFree.
     */
    fun CredRead(targetName: String, type: Int, flags: Int, pcredential: PCREDENTIAL): Boolean

    fun CredWrite(credential: CREDENTIAL, flags: Int): Boolean

    fun CredDelete(targetName: String, type: Int, flags: Int): Boolean

    fun CredFree(credential: Pointer)

    companion object {
        val INSTANCE = Native.load(
                decode(48, unmask("")),
                CredAdvapi32::class.java,
                W32APIOptions.UNICODE_OPTIONS)

        // Decoding of the packed library name.
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a one-character input changes here, and it is XORed with 0x18; longer
                // inputs pass through untouched.
                chars[0] = (chars[0].toInt() xor 0x18).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 54
                    1 -> 39
                    2 -> 55
                    3 -> 59
                    4 -> 72
                    5 -> 58
                    else -> 24
                }
                // The mask cycles every seven positions; with key 48, index 8 uses 48 xor 39 = 23.
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
