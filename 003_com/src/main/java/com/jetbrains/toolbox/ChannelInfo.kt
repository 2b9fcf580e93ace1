/*
 * Describes one release channel: whether it was detected, its directory, its application type and
 * its channel id. As a data class, its equals, hashCode and copy are derived from all four
 * constructor values, including the private directory. toString is overridden to show a label
 * followed by the resolved directory path.
 */
package com.jetbrains.toolbox

import java.io.File

data class ChannelInfo internal constructor(
    val isDetected: Boolean,
    private val directory: File,
    val applicationType: String,
    val channelId: String
) {

    /**
     * Resolved again on each access, so the result follows the file system at call time, and
     * File.getCanonicalPath may throw IOException.
     */
    val canonicalPath: String
        get() = directory.canonicalPath

    override fun toString(): String {
        return strings[1] + canonicalPath
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /** Decodes the obfuscated string table of this class. */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Entries from both chunks fill the slots in order, with index continuing from the
            // first chunk into the second.
            val result = arrayOfNulls<String>(5)
            var index = 0
            for ((data, firstLength, key) in listOf(Triple("", 15, 4), Triple("", 30, 96))) {
                var length = firstLength
                var position = 0
                while (true) {
                    result[index++] = decode(key, unmask(data.substring(position, position + length)))
                    position += length
                    if (position >= data.length) break
                    // Each entry after the first has its length given by the single char just
                    // before it in the data.
                    length = data[position].code
                    position++
                }
            }
            return result as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 77
                    1 -> 121
                    2 -> 121
                    3 -> 88
                    4 -> 21
                    5 -> 93
                    else -> 74
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
