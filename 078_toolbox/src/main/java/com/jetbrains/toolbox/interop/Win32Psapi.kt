/*
 * Binds EnumProcesses through JNA on Windows only; on other platforms INSTANCE is null, so callers
 * must check it before use. The library name and the error message come from a two-entry string
 * table, built in the companion before INSTANCE loads.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.PlatformInfo
import com.sun.jna.Library
import com.sun.jna.Native
import kotlin.TypeCastException

interface Win32Psapi : Library {
	fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean

    companion object {

        // Splits the packed constant (each entry prefixed by its length char) and decodes every entry
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(2)
            val packed = ""
            var index = 0
            var pos = 0
            // The first entry has a fixed length; each later entry takes its length from the char
            // before it, so a char of code 5 at pos 77 makes the next entry chars 78 to 82.
            var length = 77
            while (true) {
                result[index++] = decode(43, toChars(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) break
                length = packed[pos].code
                pos++
            }
            result
        }

        val INSTANCE: Win32Psapi? =
            if (PlatformInfo.instance.isWindows()) {
                // If loading yields null, a TypeCastException carrying strings[0] is thrown, so
                // INSTANCE is never null on Windows.
                Native.loadLibrary(strings[1], Win32Psapi::class.java) ?: throw TypeCastException(strings[0])
            } else {
                null
            }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x61).toChar()
            }
            return chars
        }

        // Decodes an obfuscated string constant
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 1
                    1 -> 67
                    2 -> 102
                    3 -> 106
                    4 -> 20
                    5 -> 61
                    else -> 97
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }

}
