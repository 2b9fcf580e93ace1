/*
 * Adapts InstallHistory.loadChannel to java.util.function.Function so it can be passed to
 * ConcurrentHashMap.computeIfAbsent. The history file is a fixed name from a companion array,
 * resolved under the directory given at construction.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class HistoryFactory(private val directory: File) : Function<File, InstallHistory> {

    /**
     * The key passed in is ignored and the constructor's directory is used instead. This matches
     * because CachedHistoryProvider uses that same path as the key.
     */
    override fun apply(file: File): InstallHistory =
        InstallHistory.loadChannel(File(directory, strings[1]))

    companion object {
        private val strings: Array<String> = decodeStrings()

        // names are stored encrypted
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(2)
            var index = 0
            val data = ""
            val length = data.length
            var chunkLength = 2
            var offset = -1
            while (true) {
                offset++
                decoded[index++] = decodeString(31, maskString(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) break
                chunkLength = data[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun maskString(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x79).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt cycles over seven values by index. With key 31 at index 0, the mask is
                // 31 xor 118 = 105.
                val salt = when (i % 7) {
                    0 -> 118
                    1 -> 6
                    2 -> 61
                    3 -> 93
                    4 -> 4
                    5 -> 109
                    else -> 121
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
