/*
 * Declares, through JNA, the Windows credential calls for reading, writing, deleting and freeing a
 * credential. The library is loaded once, under the name produced by decode. UNICODE_OPTIONS makes
 * JNA pass the String parameters as wide strings.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

@Suppress("FunctionName", "UNUSED")
interface CredAdvapi32 : StdCallLibrary {
    companion object {
        /**
         * INSTANCE is built when the companion is first used, and Native.load throws if the
         * library cannot be loaded.
         */
        val INSTANCE = Native.load(decode(81, toChars("")), CredAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS)

        // Encoded string constants: a single char is pre-masked before decoding
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character input gets this extra mask of 0x1a; longer inputs pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask depends on the index modulo 7, so the pattern repeats every seven
                // chars; index 8, for example, uses the mask for index 1, which is 32.
                val mask = when (i % 7) {
                    0 -> 30
                    1 -> 32
                    2 -> 118
                    3 -> 108
                    4 -> 119
                    5 -> 91
                    else -> 26
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Each call returns the Boolean success flag of the native function; a buffer that CredRead
     * hands back through pcredential is meant for CredFree.
     */
    fun CredRead(targetName: String, type: Int, flags: Int, pcredential: PCREDENTIAL): Boolean
    fun CredWrite(credential: CREDENTIAL, flags: Int): Boolean
    fun CredDelete(targetName: String, type: Int, flags: Int): Boolean
    fun CredFree(credential: Pointer)
}
