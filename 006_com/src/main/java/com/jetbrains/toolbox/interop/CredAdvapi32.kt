/*
 * Binds Windows credential-store functions through JNA as a stdcall library loaded with Unicode
 * options, so String arguments are passed as wide strings. Callers read, write and delete
 * credentials by target name and type. A credential returned through CredRead's PCREDENTIAL is to
 * be released with CredFree.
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
        // INSTANCE is created once, when the companion object initialises, and Native.load throws
        // if the library cannot be loaded.
        val INSTANCE: CredAdvapi32 = Native.load( decodeString(66, toXorChars("")), CredAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS)

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3b).toChar()
            }
            return chars
        }

        // XORs each char with the key and a position-dependent mask.
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 18
                    1 -> 64
                    2 -> 124
                    3 -> 57
                    4 -> 113
                    5 -> 10
                    else -> 59
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // The interned string is the pooled copy shared with equal strings.
            return String(chars).intern()
        }
    }
}
