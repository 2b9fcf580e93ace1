/*
 * Binds EnumProcesses through JNA and loads the library only on Windows, under a name decoded when
 * the companion initializes. Elsewhere INSTANCE is null, so callers must check it first.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.PlatformInfo
import com.sun.jna.Library
import com.sun.jna.Native
import org.jetbrains.annotations.Nullable

/**
 * Utility to enumerate process IDs on Windows
 */
interface Win32Psapi : Library {
    /**
     * Obtains process IDs.
     * @return `true` if success
     */
    fun EnumProcesses(@Nullable pProcessIds: IntArray?, cb: Int, @Nullable pBytesReturned: IntArray?): Boolean

    companion object {
        @Nullable
        val INSTANCE: Win32Psapi?

        init {
            // Decodes the packed string constants
            val result = Array(2) { "" }
            var count = 0
            val packed = ""
            val length = "".length
            // The first chunk is 5 chars long, and each later chunk is preceded by one char whose
            // code gives that chunk's length.
            var chunkLength = 5
            var pos = -1
            while (true) {
                // Skips the length char; on the first pass this moves pos from -1 to 0.
                pos++
                result[count++] = decryptString(49, decodeChars(packed.substring(pos, pos + chunkLength)))
                // pos now points at the next length char, for example 5 after the first chunk.
                pos += chunkLength
                if (pos >= length) {
                    break
                }
                chunkLength = packed[pos].code
            }
            if (PlatformInfo.isWindows()) {
                // Only the first decoded string is used, and it serves as the library name.
                INSTANCE = Native.loadLibrary(result[0], Win32Psapi::class.java) as Win32Psapi
            } else {
                INSTANCE = null
            }
        }

        // Applies the extra mask used for single-character constants
        private fun decodeChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x2f).toChar()
            return chars
        }

        // Decodes a packed string constant with the given key
        private fun decryptString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask is key 49 XOR a table value chosen by index mod 7, so it repeats every
                // seven chars.
                chars[index] = (chars[index].code xor (key xor when (index % 7) {
                    0 -> 14
                    1 -> 59
                    2 -> 18
                    3 -> 65
                    4 -> 44
                    5 -> 117
                    else -> 47
                })).toChar()
            }
            return String(chars).intern()
        }
    }
}
