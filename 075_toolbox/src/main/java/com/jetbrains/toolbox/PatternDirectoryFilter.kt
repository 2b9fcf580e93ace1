package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

/**
 * A [FileFilter] implementation that filters directories based on a given pattern.
 *
 * This class accepts only directories whose names match the specified pattern.
 * The pattern is constructed from [prefix] and [PATTERN_SUFFIX].
 *
 * @property prefix The prefix to be prepended to the pattern.
 * @constructor Creates a [PatternDirectoryFilter] with the given [prefix].
 */
internal class PatternDirectoryFilter(private val prefix: String) : FileFilter {

    /**
     * Filters files to include only directories that match the specified pattern.
     *
     * @param pathname The abstract pathname to be tested.
     * @return `true` if the pathname is a directory and matches the pattern, `false` otherwise.
     */
    override fun accept(pathname: File): Boolean {
        val name = pathname.name
        return Regex(prefix + PATTERN_SUFFIX).a(name) && pathname.isDirectory
    }

    companion object {

        /**
         * A suffix appended to [prefix] to form the regular expression used for filtering directories.
         */
        private val PATTERN_SUFFIX: String = decodeStrings()[1]

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(3)
            readBlock(strings, 0, "", 7, 110)
            return strings as Array<String>
        }

        /**
         * Decodes a block of length-prefixed entries into [target], starting at [start].
         * The first entry's length is given by [firstLength]; each later one is preceded by its length.
         *
         * @return The index after the last decoded entry.
         */
        private fun readBlock(target: Array<String?>, start: Int, block: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                target[count++] = decode(key, prepare(block.substring(offset, offset + length)))
                offset += length
                if (offset >= block.length) {
                    return count
                }
                length = block[offset].toInt()
                offset++
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x44).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 99
                    1 -> 43
                    2 -> 19
                    3 -> 8
                    4 -> 43
                    5 -> 72
                    else -> 68
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
