/*
 * Declares EnumProcesses and loads it through JNA only when PlatformInfo reports Windows. On other
 * platforms INSTANCE is null, so callers must check it. The library name is entry 1 of a two-entry
 * table built by decodeTable. Because strings is declared first, it is initialised before INSTANCE
 * reads it.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.PlatformInfo
import com.sun.jna.Library
import com.sun.jna.Native

interface Win32Psapi : Library {

    /**
     * pProcessIds receives the process ids and cb gives the array's size in bytes.
     * pBytesReturned[0] receives how many bytes were written, so room for 100 ids means a cb of
     * 400.
     */
    fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean

    companion object {
        private val strings: Array<String?> = decodeTable()

        val INSTANCE: Win32Psapi? = if (PlatformInfo.isWindows) Native.loadLibrary(strings[1], Win32Psapi::class.java) as Win32Psapi else null

        // Splits the encrypted blob into length-prefixed segments and decodes each one
        private fun decodeTable(): Array<String?> {
            val table = arrayOfNulls<String>(2)
            var count = 0
            val blob = ""
            val blobLength = blob.length
            // The blob is read as a length char followed by that many chars. The first length is
            // 'M' (77), the index++ skips each length char, and the loop stops once the index
            // reaches the end of the blob.
            var segmentLength = 'M'.toInt()
            var index = -1
            while (true) {
                index++
                table[count++] = decode(26, prepare(blob.substring(index, index + segmentLength)))
                index += segmentLength
                if (index >= blobLength) {
                    break
                }
                segmentLength = blob[index].toInt()
            }
            return table
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x14).toChar()
            }
            return chars
        }

        // Decodes an encrypted constant with a position-dependent XOR mask
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 75
                    1 -> 78
                    2 -> 64
                    3 -> 86
                    4 -> 28
                    5 -> 111
                    else -> 20
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
