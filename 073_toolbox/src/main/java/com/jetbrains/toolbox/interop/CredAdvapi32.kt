/*
 * Binds the Windows credential functions through JNA with UNICODE_OPTIONS, so String arguments are
 * passed as wide strings. The library name is decoded when the companion object initializes, and
 * INSTANCE is loaded at that point. A credential returned by CredRead through pcredential is
 * released with CredFree.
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
        // Loading happens once, on first access to the companion object.
        val INSTANCE = Native.load<CredAdvapi32>(
            decodeString(
                69,
                toXorChars("")
            ), CredAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS
        )

        // XORs each character with the key and a position-dependent mask.
        private fun decodeString(key: Int, chars: CharArray): String {
            // The mask cycles every 7 characters and is combined with the key first, so at index
            // 0, 69 xor 36 gives 97 before it is applied to the character.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 36
                    1 -> 109
                    2 -> 20
                    3 -> 98
                    4 -> 67
                    5 -> 114
                    else -> 39
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return chars.concatToString().intern()
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            // A single-character input is first XORed with 39, the same value as the mask for
            // index 6.
            if (cs.size < 2)
                cs[0] = (cs[0].code xor 39).toChar()
            return cs
        }
    }


}
