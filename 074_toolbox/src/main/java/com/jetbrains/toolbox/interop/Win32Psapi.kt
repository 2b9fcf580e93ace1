/*
 * Declares a JNA binding for one native process-enumeration call and builds its singleton when the
 * companion initializes. The init block splits a string into length-prefixed chunks and turns each
 * one into text through unmaskChars and then decode. It loads the library named by the second
 * resulting entry only when the platform reports Windows. On every other platform INSTANCE stays
 * null.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.PlatformEnvironment
import com.sun.jna.Library
import com.sun.jna.Native

interface Win32Psapi : Library {
    /**
     * The standard Win32 contract applies: cb is the array size in bytes, not entries, and
     * pBytesReturned[0] receives the bytes written, so the process count is that value divided by
     * 4.
     */
    fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean

    companion object {
        /**
         * Null off Windows, so callers must check it before every use.
         */
        val INSTANCE: Win32Psapi?

        init {
            // Decodes the length-prefixed chunks of the obfuscated string table
            val strings = arrayOfNulls<String>(2)
            var index = 0
            val source = ""
            val length = source.length
            // Fixed length of the first chunk; each later chunk's length is the single character
            // stored just before it.
            var chunkLength = 'M'
            var offset = -1
            while (true) {
                // Moves past the length character, or on the first pass from -1 to 0.
                offset++
                strings[index++] = decode(41, unmaskChars(source.substring(offset, offset + chunkLength.code)))
                offset += chunkLength.code
                if (offset >= length) break
                chunkLength = source[offset]
            }
            INSTANCE = if (PlatformEnvironment.instance.isWindows) Native.loadLibrary(
                strings[1], Win32Psapi::class.java
            ) as Win32Psapi else null
        }

        /**
         * Only single-character chunks get the extra XOR with 0x15; longer ones reach decode
         * unchanged.
         */
        private fun unmaskChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x15).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a mask that cycles every 7 positions; with key 41,
         * positions 0 and 7 both use 41 xor 13 = 36.
         */
        private fun decode(key: Int, chars: CharArray): String {
            var position = 0
            while (chars.size > position) {
                val mask = when (position % 7) {
                    0 -> 13
                    1 -> 44
                    2 -> 14
                    3 -> 101
                    4 -> 56
                    5 -> 68
                    else -> 21
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
                position++
            }
            return String(chars).intern()
        }
    }
}
