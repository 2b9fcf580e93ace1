/*
 * Binds the Win32 EnumProcesses call through JNA, but loads the library only on Windows, so
 * INSTANCE is null elsewhere and callers must check it. The library name and the failure message
 * are read from a two-entry string table built once by unpackStrings. unpack cuts length-prefixed
 * entries out of a packed literal and passes each through prepare and then decode.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.PlatformInfo
import com.sun.jna.Library
import com.sun.jna.Native
import kotlin.TypeCastException

interface Win32Psapi : Library {
    /**
     * pProcessIds receives process ids, cb gives that array's size in bytes, and pBytesReturned[0]
     * receives the number of bytes actually written.
     */
    fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean

    companion object {
        /**
         * Declared before INSTANCE because companion initialisers run in order, and INSTANCE reads
         * entries 0 and 1.
         */
        private val strings: Array<String> = unpackStrings()

        val INSTANCE: Win32Psapi? =
            if (!PlatformInfo.isWindows()) {
                null
            } else {
                // A null load result throws TypeCastException with the second table entry as its
                // message.
                Native.loadLibrary(strings[0], Win32Psapi::class.java) ?: throw TypeCastException(strings[1])
            }

        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            unpack("", 5, 52, result, 0)
            return result as Array<String>
        }

        // Splits a packed literal whose entries are each preceded by their length, decoding every entry.
        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = -1
            while (true) {
                // position starts at -1 so the first entry begins at 0 without a prefix; later
                // increments step over each length character. For example, with lengths 2 then 3
                // over six characters, it reads substring(0,2), takes the length from index 2,
                // reads substring(3,6), and returns start+2.
                position++
                into[index++] = decode(key, prepare(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) {
                    return index
                }
                length = packed[position].toInt()
            }
        }

        // Prepares an obfuscated literal for decoding.
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character strings get this extra xor; longer ones pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x25).toChar()
            }
            return chars
        }

        // Restores an obfuscated string literal.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Masks repeat every 7 characters, and each one is combined with the key before it
                // is applied to the character.
                val mask = when (i % 7) {
                    0 -> 36
                    1 -> 95
                    2 -> 16
                    3 -> 69
                    4 -> 55
                    5 -> 118
                    else -> 37
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
