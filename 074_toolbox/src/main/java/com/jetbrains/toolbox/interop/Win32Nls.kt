/*
 * Loads, through JNA, a Windows library that exposes GetACP, the active ANSI code page. If
 * Native.load gives back null, it uses an object whose GetACP returns 0 instead.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

@Suppress("FunctionName")
fun interface Win32Nls : StdCallLibrary{
    companion object {
        /**
         * The elvis branch runs only on a null result; an exception thrown by Native.load is not
         * caught here and reaches the first user of INSTANCE.
         */
        val INSTANCE = (Native.load(decode(112, toChars("")), Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS)
            ?: object : Win32Nls {
                override fun GetACP() = 0
            })

        // Encoded string constants: a single char is pre-masked before decoding
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character inputs get the extra 0x35 mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven chars and is XORed with key 112 for the library
                // name.
                val mask = when (i % 7) {
                    0 -> 74
                    1 -> 41
                    2 -> 98
                    3 -> 60
                    4 -> 60
                    5 -> 7
                    else -> 53
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun GetACP(): Int
}
