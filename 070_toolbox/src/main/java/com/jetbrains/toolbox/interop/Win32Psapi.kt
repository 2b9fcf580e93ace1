/*
 * Binds the Windows process-status library through JNA so EnumProcesses can be called from Kotlin,
 * and INSTANCE is null on any other platform. The library name is decoded once in the companion's
 * init: decodeStrings splits a packed table into chunks, and xorDecode, after toChars, turns each
 * chunk into text.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.PlatformInfo
import com.sun.jna.Library
import com.sun.jna.Native

/**
 * Provided by Microsoft Windows, used to fetch pids
 */
interface Win32Psapi : Library {
    /**
     * Fills pProcessIds with process IDs; cb is the array's size in bytes and pBytesReturned[0]
     * receives the bytes written, so the ID count is that value divided by 4.
     */
    fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean

    companion object {
        val INSTANCE: Win32Psapi?

        init {
            val strings = decodeStrings()
            INSTANCE = if (PlatformInfo.isWindowsOs()) Native.loadLibrary(
                strings[0], Win32Psapi::class.java
            ) as Win32Psapi else null
        }

        // Unpacks the length-prefixed string table
        private fun decodeStrings(): Array<String?> {
            val table = arrayOfNulls<String>(2)
            var index = 0
            val packed = ""
            val length = packed.length
            var chunk = '\u0005'.code
            var pos = -1
            while (true) {
                // The first chunk has the fixed length 5 and covers indices 0 to 4; the char at
                // index 5 holds the next chunk's length, and that chunk starts at index 6.
                pos++
                table[index++] = xorDecode(76, toChars(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = packed[pos].code
            }
            return table
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 30
                    1 -> 78
                    2 -> 102
                    3 -> 7
                    4 -> 108
                    5 -> 52
                    else -> 34
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
