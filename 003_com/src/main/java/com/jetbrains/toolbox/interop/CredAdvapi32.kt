/*
 * Binds credential read, write, delete and free calls to a native stdcall library through JNA,
 * using Unicode options; the library name is decoded when the companion initializes.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface CredAdvapi32 : StdCallLibrary {

    companion object {
        val INSTANCE = Native.load(decryptString(51, decodeChars("")), CredAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS)

        // Applies the extra mask used for single-character constants
        private fun decodeChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-character chunks get this extra mask, which is applied before the keyed
            // pass.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x65).toChar()
            return chars
        }

        // Decodes a packed string constant with the given key
        private fun decryptString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each char is XORed with the key and a table value picked by index mod 7, so
                // indices 2 and 9 share a mask.
                chars[index] = (chars[index].code xor (key xor when (index % 7) {
                    0 -> 15
                    1 -> 19
                    2 -> 38
                    3 -> 85
                    4 -> 35
                    5 -> 54
                    else -> 101
                })).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    fun CredRead(targetName: String, type: Int, flags: Int, pcredential: PCREDENTIAL): Boolean

    fun CredWrite(credential: CREDENTIAL, flags: Int): Boolean

    fun CredDelete(targetName: String, type: Int, flags: Int): Boolean

    fun CredFree(credential: Pointer)
}
