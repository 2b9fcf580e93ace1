/*
 * Binds one call that returns the active ANSI code page, loaded once when the companion
 * initializes. The library name is built by the same position-wise XOR scheme as the credential
 * bindings, here with key 0x18 and its own seven-entry table. A null load result is replaced by a
 * stub, so INSTANCE is never null.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Windows national language support functions.
 */
interface Win32Nls : StdCallLibrary {

    /**
     * Returns the current Windows ANSI code page identifier.
     */
    fun GetACP(): Int

    /**
     * JVM singleton accessor.
     */
    companion object {
        /**
         * Copies the input into a mutable array; only inputs shorter than two characters get their
         * first character XOR-ed with 0x37.
         */
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            return chars
        }

        /**
         * Each character is XOR-ed with 0x18 xor keys[i % 7]; the table cycles every seven
         * positions, so position 7 reuses keys[0].
         */
        private fun decodeString(encodingKey: Int, chars: CharArray): String {
            val size = chars.size
            val keys = IntArray(7) {
                when (it) {
                    0 -> '\u0001'.code
                    1 -> 41
                    2 -> 'm'.code
                    3 -> 'm'.code
                    4 -> 'f'.code
                    5 -> '?'.code
                    else -> '\u0037'.code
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
         * JVM-shared accessor instance; falls back to a stub reporting code page 0 if loading yields nothing.
         */
        val INSTANCE: Win32Nls = run {

            val v = decodeString(0x18, prepareChars(""))
            val v2 = Native.load(v, Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS)
            // The stub's GetACP returns 0, which is the value callers see when loading returned
            // null.
            v2 ?: object : Win32Nls {
                override fun GetACP(): Int {
                    return 0
                }
            }
        }
    }
}
