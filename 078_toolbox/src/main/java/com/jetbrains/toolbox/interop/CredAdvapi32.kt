/*
 * Binds the Windows credential functions through JNA, loading the library once into INSTANCE with
 * Unicode options so String arguments are passed as wide strings. CredRead fills the given
 * PCREDENTIAL on success, and that native block is released with CredFree; CredWrite and
 * CredDelete report success as a Boolean.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface CredAdvapi32 : StdCallLibrary {
	fun CredRead(targetName: String, type: Int, flags: Int, pcredential: PCREDENTIAL): Boolean

	fun CredWrite(credential: CREDENTIAL, flags: Int): Boolean

    fun CredDelete(targetName: String, type: Int, flags: Int): Boolean

    fun CredFree(credential: Pointer)

    companion object {
        val INSTANCE = Native.load(decode(104, toChars("")), CredAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS)

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x16).toChar()
            }
            return chars
        }

        // Decodes an obfuscated string constant
        private fun decode(key: Int, chars: CharArray): String {
            // Each char is XORed with key xor a mask picked by index mod 7, so index 7 reuses the
            // mask of index 0; the array is changed in place.
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 117
                    1 -> 85
                    2 -> 19
                    3 -> 101
                    4 -> 79
                    5 -> 44
                    else -> 22
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
