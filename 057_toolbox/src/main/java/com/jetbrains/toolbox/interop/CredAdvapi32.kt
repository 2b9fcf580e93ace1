/*
 * Declares JNA bindings for credential read, write, delete and free calls. The companion builds
 * the library name once, at initialization, by XOR-ing a character array position by position,
 * then loads it with Unicode options.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Advapi32 credential access.
 */
interface CredAdvapi32 : StdCallLibrary {

    /**
     * Returns false on failure; on success the out-parameter receives a pointer that must be
     * released with CredFree.
     */
    fun CredRead(targetName: String, type: Int, flags: Int, pcredential: PCREDENTIAL): Boolean
    fun CredWrite(credential: CREDENTIAL, flags: Int): Boolean
    fun CredDelete(targetName: String, type: Int, flags: Int): Boolean
    fun CredFree(credential: Pointer)

    /**
     * JVM singleton accessor.
     */
    companion object {

        // Copies the input into a mutable array; only inputs shorter than two characters get their
        // first character XOR-ed with 0x1a.
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        // XORs each character in place with encodingKey xor keys[i % 7], so the table repeats:
        // position 8 uses keys[1]. The interned result shares one instance per value.
        private fun decodeString(encodingKey: Int, chars: CharArray): String {
            val size = chars.size
            val keys = IntArray(7) {
                when (it) {
                    0 -> '\u003b'.code
                    1 -> 116
                    2 -> '\u001d'.code
                    3 -> '\u007e'.code
                    4 -> '\u0034'.code
                    5 -> '\u0016'.code
                    else -> '\u001a'.code
                }
            }
            var i = 0
            while (i < size) {
                chars[i] = (chars[i].code xor (encodingKey xor keys[i % 7])).toChar()
                i++
            }
            return String(chars).intern()
        }

        /**
         * JVM-shared accessor instance.
         */
        val INSTANCE = run {

            val v = decodeString(0x0_d, prepareChars(""))
            // UNICODE_OPTIONS maps String parameters to wide strings and picks the W-suffixed
            // entry points.
            Native.load(v, CredAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS)
        }
    }
}
