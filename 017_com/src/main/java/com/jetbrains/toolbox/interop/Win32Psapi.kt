/*
 * Declares a JNA binding to the Win32 EnumProcesses call. The binding is loaded only on Windows,
 * so on any other OS INSTANCE is null and callers must check for that. The library name is read
 * from STRINGS[0]. The companion builds STRINGS at class initialization by passing each
 * length-prefixed piece of a packed string through prepareChars and then decode.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.OS
import com.sun.jna.Library
import com.sun.jna.Native

internal interface Win32Psapi : Library {

    companion object {
        // Encoded strings, packed one after another with length prefixes
        private val STRINGS: Array<String> = unpack("", 5, 73)

        /**
         * STRINGS is declared above, and companion properties initialize in declaration order, so
         * STRINGS is already filled when this load runs.
         */
        val INSTANCE: Win32Psapi? = if (OS.isWindows) {
            Native.loadLibrary(STRINGS[0], Win32Psapi::class.java) as Win32Psapi
        } else {
            null
        }

        private fun unpack(packed: String, firstLength: Int, key: Int): Array<String> {
            val result = ArrayList<String>()
            var length = firstLength
            var index = -1
            while (true) {
                index++
                result.add(decode(key, prepareChars(packed.substring(index, index + length))))
                index += length
                if (index >= packed.length) {
                    break
                }
                length = packed[index].code
            }
            return result.toTypedArray()
        }

        /**
         * Only single-char pieces get this extra XOR, which is applied before decode.
         */
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7d).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask picked by its position mod 7. For example, at
         * position 8 (mask 31) with key 73, the char is XORed with 86.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 36
                    1 -> 31
                    2 -> 11
                    3 -> 34
                    4 -> 65
                    5 -> 63
                    else -> 125
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }


    /**
     * JNA matches this method to the native export by name, so the name cannot follow Kotlin
     * naming style.
     */
    @Suppress("FunctionName")
    fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean
}
