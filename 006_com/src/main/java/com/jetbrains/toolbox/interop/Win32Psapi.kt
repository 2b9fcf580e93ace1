/*
 * Declares a JNA binding for the process-enumeration call EnumProcesses, loaded only on Windows so
 * other platforms get a null INSTANCE that callers must check. The library name is produced at
 * class initialisation by unpackStrings, which splits one literal into length-prefixed chunks and
 * passes each through decodeChars and then decodeString. The strings field is declared before
 * INSTANCE because companion initialisers run in text order, so strings[0] is ready when the
 * library loads.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.SystemInfo
import com.sun.jna.Library
import com.sun.jna.Native

interface Win32Psapi : Library {
    /**
     * Per the Win32 contract, cb is the byte size of pProcessIds and pBytesReturned[0] receives
     * the number of bytes written, so the count of IDs is that value divided by 4.
     */
    fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean

    companion object {
        private val strings: Array<String> = unpackStrings()

        val INSTANCE: Win32Psapi? = if (SystemInfo.isWindows) {
            Native.loadLibrary(
                strings[0],
                Win32Psapi::class.java
            ) as Win32Psapi
        } else {
            null
        }

        // Splits the packed literal into length-prefixed chunks and decodes each of them
        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var index = 0
            val packed = ""
            val length = packed.length
            var chunkLength = '\u0005'.code
            var offset = -1
            while (true) {
                offset++
                result[index++] = decodeString(69, decodeChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            return result as Array<String>
        }

        private fun decodeChars(_chars: String): CharArray {
            val chars = _chars.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor key xor when (i % 7) {
                    0 -> 29
                    1 -> 30
                    2 -> 109
                    3 -> 126
                    4 -> 38
                    5 -> 37
                    else -> 58
                }).toChar()
            }
            return chars.concatToString().intern()
        }
    }
}
