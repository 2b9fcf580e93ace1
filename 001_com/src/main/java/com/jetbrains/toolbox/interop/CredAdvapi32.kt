/*
 * Declares stdcall JNA bindings to the Windows credential read, write, delete and free calls,
 * exposed through one shared INSTANCE. The library name is built by running prepareChars and then
 * decodeString at companion initialization. UNICODE_OPTIONS passes String arguments as wide
 * strings and maps each function to its wide-character variant.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface CredAdvapi32 : StdCallLibrary {
    fun CredRead(
        targetName: String,
        type: Int,
        flags: Int,
        pcredential: PCREDENTIAL,
    ): Boolean

    fun CredWrite(
        credential: CREDENTIAL,
        flags: Int,
    ): Boolean

    fun CredDelete(
        targetName: String,
        type: Int,
        flags: Int,
    ): Boolean

    fun CredFree(credential: Pointer)

    companion object {
        // Created when the companion is first accessed. The name passed to Native.load is
        // decodeString's result on prepareChars' output, so the extra xor runs before the masked
        // one.
        val INSTANCE =
            Native.load(
                decodeString(26, prepareChars("")),
                CredAdvapi32::class.java,
                W32APIOptions.UNICODE_OPTIONS,
            )

        // Single-character strings get an extra xor before decoding
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        // Xors every character with the key and a position-dependent mask
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycle repeats every seven positions, so index 7 reuses the index-0
                // mask.
                val mask = when (i % 7) {
                    0 -> 24
                    1 -> 13
                    2 -> 123
                    3 -> 76
                    4 -> 45
                    5 -> 14
                    else -> 44
                }
                // Xor is its own inverse, so running the same key and masks again restores the
                // input. At index 0 with key 26, the character is xored with 26 xor 24 = 2.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled String instance for equal text.
            return String(chars).intern()
        }
    }
}
