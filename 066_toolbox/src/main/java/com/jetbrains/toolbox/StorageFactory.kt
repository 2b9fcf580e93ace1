/*
 * Opens a channel's HistoryFile inside a fixed directory, shaped as a Function so
 * ChannelStorageManager can pass it straight to computeIfAbsent. The file name under that
 * directory comes from a two-entry text table, built once from a single block with key 96.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class StorageFactory(val directory: File) : Function<File, HistoryFile> {
    override fun apply(file: File): HistoryFile {
        // The argument is ignored, and the directory given at construction decides the path. The
        // two agree because the manager keys its map by that same directory.
        return HistoryFile.store.openChannelStorage(File(directory, strings[1]))
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val blob = ""
            var length = 2
            var index = -1
            while (true) {
                index++
                result[count++] = decodeString(96, toXorChars(blob.substring(index, index + length)))
                index += length
                // There is only one block here, so the loop stops as soon as the index passes its
                // end, with no switch to a second key.
                if (index >= blob.length) break
                length = blob[index].code
            }
            result as Array<String>
        }

        // Single-character strings get an extra XOR before decoding.
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 18).toChar()
            return chars
        }

        // XOR-decodes the characters in place with a key that rotates every seven characters.
        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                if (index >= chars.size) {
                    val s = String(chars)
                    return s.intern()
                }
                // With key 96, index 0 uses 96 xor 94 = 62.
                val mask = when (index % 7) {
                    0 -> 94
                    1 -> 55
                    2 -> 72
                    3 -> 103
                    4 -> 54
                    5 -> 77
                    else -> 18
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
