/*
 * Describes one channel's install directory together with a detection flag, an application type
 * and a channel id. toString renders it as a fixed prefix from a decoded string table followed by
 * the directory's canonical path. The companion builds that table once, when the class is first
 * used.
 */
package com.jetbrains.toolbox

import java.io.File

data class ChannelLocation(val isDetected: Boolean, val directory: File, val applicationType: String, val channelId: String) {

    /**
     * Resolved on every read, so it reflects the file system at that moment and can throw
     * IOException, as File.canonicalPath does.
     */
    val canonicalPath: String
        get() = directory.canonicalPath

    override fun toString(): String {
        return strings[2] + canonicalPath
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // The string table is stored as two encoded blobs, each split into length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(5)
            val next = decodeBlob("", 15, 111, table, 0)
            decodeBlob("", 16, 15, table, next)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Fills table from start onward and returns the next free index, so the second blob
         * continues where the first stopped. The character after each chunk gives the next chunk's
         * length: with firstLength 15, the first chunk takes positions 0–14 and the next length is
         * read at 15.
         */
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                table[index++] = decode(key, prepare(blob.substring(pos, pos + length)))
                pos += length
                if (pos >= blob.length) return index
                length = blob[pos].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xa).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 106
                    1 -> 45
                    2 -> 29
                    3 -> 120
                    4 -> 16
                    5 -> 5
                    else -> 10
                }
                // Each character is XORed with key XOR the mask for its position, and the mask
                // cycles every 7 characters; with key 111 at i = 3 that is 111 xor 120 = 23.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
