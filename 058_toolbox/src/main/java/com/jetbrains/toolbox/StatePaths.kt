/*
 * Maps a product to its state file: a fixed name inside the canonical path of the product's
 * channel location. The name comes from a two-entry table decoded when the companion initialises.
 * Decoding reads length-prefixed chunks and applies a cyclic XOR, like the table in LaunchCommands
 * but with its own masks and key.
 */
package com.jetbrains.toolbox

import java.io.File

class StatePaths private constructor() {
    /**
     * canonicalPath resolves relative segments and links, so descriptors that reach one directory
     * by different paths get the same file; only entry 1 of the table is used.
     */
    fun getStateFile(item: ProductDescriptor): File {
        val dir = item.toChannelLocation().canonicalPath
        return File(dir, strings[1])
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the string table; every entry after the first is preceded by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            decodeSegment(result, 0, "", 4, 58)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Returns the index after the last entry written; decodeStrings discards it because it
         * decodes a single segment starting at 0.
         */
        private fun decodeSegment(target: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                target[index++] = decode(key, unmask(data.substring(position, position + length)))
                position += length
                if (position >= data.length) return index
                length = data[position].code
            }
        }

        /**
         * Single-character chunks get an extra XOR with 0x3b before the cyclic decode; longer
         * chunks pass through unchanged.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 65
                    1 -> 76
                    2 -> 60
                    3 -> 24
                    4 -> 83
                    5 -> 62
                    else -> 59
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
