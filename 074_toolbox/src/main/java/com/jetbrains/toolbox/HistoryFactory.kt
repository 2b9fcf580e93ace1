/*
 * Adapts history loading to java.util.function.Function so it can be passed straight to
 * ConcurrentHashMap.computeIfAbsent. Each apply opens the BuildHistory stored in a fixed-name file
 * inside the directory given at construction. That name comes from a two-slot string table built
 * once when the companion object initialises, using length-prefixed chunks, masking of single-char
 * chunks and a seven-step salted XOR.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class HistoryFactory(private val directory: File) : Function<File, BuildHistory> {

    companion object {
        private val strings = Array(2) { "" }.also { table ->
            unpack("", '\r'.code, 40, table, 0)
        }

        // Reads length-prefixed chunks from data and deciphers each into table, starting at the given index
        private fun unpack(data: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                // Skips the length-prefix char before each chunk; on the first pass it moves from
                // -1 to 0, because the first length is passed in as an argument.
                index++
                table[count++] = decipher(key, mask(data.substring(index, index + length)))
                index += length
                // Stops once the index reaches the end of data and returns the next free slot.
                if (index >= data.length) {
                    return count
                }
                length = data[index].code
            }
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 7).toChar()
            }
            return chars
        }

        private fun decipher(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 117
                    1 -> 90
                    2 -> 112
                    3 -> 120
                    4 -> 5
                    5 -> 103
                    else -> 7
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * The key argument is ignored; the path is built from the constructor's directory, which
     * BuildHistoryManager sets to the same value as the key.
     */
    override fun apply(file: File): BuildHistory {
        return BuildHistory.openBuildHistory(File(directory, strings[0]))
    }
}
