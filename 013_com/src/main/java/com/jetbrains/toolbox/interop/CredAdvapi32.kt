/*
 * Declares stdcall bindings that read, write and delete stored credentials and free what a read
 * returns. The bindings load with Unicode options, so String parameters are passed as wide
 * strings.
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

    /**
     * Releases the credential memory that CredRead returns through pcredential.
     */
    fun CredFree(credential: Pointer)

    companion object {
        // The library name is kept encoded and decoded on load
        val INSTANCE: CredAdvapi32 = Native.load(decodeString(47, encodedChars("")), CredAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS)

        // Returns the characters as a mutable array, and a one-character input first has that
        // character XORed with 0x69.
        private fun encodedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        // XORs each character in place with key XOR a mask chosen by index mod 7, so the masks
        // repeat every seven characters. For example, index 8 uses 87, and with key 47 it XORs by
        // 120. The result is interned.
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 63
                    1 -> 87
                    2 -> 77
                    3 -> 20
                    4 -> 90
                    5 -> 124
                    else -> 105
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
