/*
 * Binds EnumProcesses through JNA, but only on Windows, and INSTANCE is null on any other system.
 * Companion initializers run in the order they are written, so the init block that decodes the two
 * strings runs before INSTANCE is computed. Entry 0 of the table names the library, and entry 1 is
 * the message for the exception thrown when loading returns null.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.OperatingSystem
import com.sun.jna.Library
import com.sun.jna.Native

interface Win32Psapi : Library {

    /**
     * cb is the byte size of pProcessIds, and the first element of pBytesReturned receives the
     * bytes written, so 40 bytes means 10 process ids.
     */
    fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean

    companion object {

        private val strings: Array<String>

        init {
            val ss = Array(2) { "" }
            var i = 0
            var s = ""
            var length = s.length
            var c = 5.toChar()
            var i1 = -1
            while (true) {
                i1++
                val s1 = s.substring(i1, i1 + c.code)
                ss[i++] = decodeString(37, toXorChars(s1))
                i1 += c.code
                if (i1 >= length)
                    break
                c = s[i1]
            }

            strings = ss
        }

        /**
         * Any non-Windows system skips loading entirely and gets null without touching the native
         * library.
         */
        val INSTANCE: Win32Psapi? = if (OperatingSystem.isWindows()) Native.loadLibrary(
            strings[0],
            Win32Psapi::class.java
        ) ?: throw NullPointerException(strings[1]) else null

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            // Only one-character inputs get the extra xor with 93.
            if (cs.size < 2)
                cs[0] = (cs[0].code xor 93).toChar()
            return cs
        }

        // XORs each character with the key and a position-dependent mask.
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every 7 characters, so at index 0 key 37 xor 10 gives 47.
                val mask = when (index % 7) {
                    0 -> 10
                    1 -> 27
                    2 -> 11
                    3 -> 27
                    4 -> 84
                    5 -> 121
                    else -> 93
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return chars.concatToString().intern()
        }
    }

}
