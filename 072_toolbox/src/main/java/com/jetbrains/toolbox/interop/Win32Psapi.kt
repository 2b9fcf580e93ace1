/*
 * Binds the process-enumeration function EnumProcesses through JNA, loading its library only on
 * Windows. The library name is the first entry of a length-prefixed string table decoded by the
 * companion helpers, which walk it like Foundation's table with a first length of 5 and key 99.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.AppState
import com.sun.jna.Library
import com.sun.jna.Native

internal
interface Win32Psapi : Library {
    fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean

    companion object {
        /**
         * decodeStrings runs on every platform before takeIf checks for Windows; elsewhere
         * INSTANCE is null, so callers must null-check it before calling EnumProcesses.
         */
        val INSTANCE = decodeStrings()[0].takeIf { AppState.CurrentPlatform.isWindows }?.let { Native.loadLibrary(it, Win32Psapi::class.java) as Win32Psapi }

        // Decodes the packed, length-prefixed string table.
        private fun decodeStrings(): List<String> {
            val packed = ""
            val result = ArrayList<String>()
            var length = 5
            var index = -1
            while (true) {
                index++
                result.add(decode(99, unmask(packed.substring(index, index + length))))
                index += length
                if (index >= packed.length) {
                    break
                }
                length = packed[index].toInt()
            }
            return result
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x2a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 59
                    1 -> 33
                    2 -> 87
                    3 -> 19
                    4 -> 126
                    5 -> 124
                    else -> 42
                }
                // With key 99, index 0 uses 99 xor 59 = 88, and the masks repeat every seven
                // characters.
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
