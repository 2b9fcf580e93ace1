/*
 * Declares JNA stdcall bindings for reading, writing and deleting stored credentials, and for
 * freeing what a read returns. The companion loads the native library once, on first access, under
 * a name built from a character array at class initialisation. The Unicode options pass Kotlin
 * strings as wide strings and map each function to its wide-character export.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

@Suppress("FunctionName")
interface CredAdvapi32 : StdCallLibrary {
    /**
     * Returns false on failure; on success the structure filled through pcredential must later be
     * released with CredFree.
     */
    fun CredRead(
        targetName: String, type: Int, flags: Int, pcredential: PCREDENTIAL
    ): Boolean

    fun CredWrite(credential: CREDENTIAL, flags: Int): Boolean

    fun CredDelete(targetName: String, type: Int, flags: Int): Boolean
    fun CredFree(credential: Pointer)

    companion object {
        val INSTANCE = Native.load(
            decodeString(
                102, toDecodableChars("")
            ),
            CredAdvapi32::class.java,
            W32APIOptions.UNICODE_OPTIONS
        )

        // A single-character input has its one char XORed with 0x6b; longer inputs are returned
        // unchanged.
        private fun toDecodableChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x6b).toChar()
            }
            return cs
        }

        // Restores an obfuscated string by XOR with a position-dependent key.
        private fun decodeString(i: Int, cs: CharArray): String {
            // Each index uses the key i XOR a table entry chosen by idx % 7, so the key pattern
            // repeats every seven chars; with i = 102, index 0 uses 102 xor 74 = 44.
            var len = (cs.size)
            var idx = 0
            while ((len) > idx) {
                val xorNum1 = idx % 7
                val xorNum2 =
                    (
                            (i) xor
                                    (
                                            when (xorNum1) {
                                                0 -> 74
                                                1 -> 61
                                                2 -> 56
                                                3 -> 63 xor 26
                                                4 -> 2
                                                5 -> 83 xor 67
                                                6 -> 107
                                                else -> 103
                                            }
                                            )
                                    )
                cs[idx] = cs[idx].code.xor(xorNum2).toChar()
                idx++
            }
            // Returns the interned instance, so equal results share one String object.
            return (String(cs) as java.lang.String).intern()
        }
    }
}
