package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter
import kotlin.text.b

/**
 * A [FilenameFilter] implementation that filters files based on their suffix.
 *
 * This object provides functionality to filter files by checking their names against a specific suffix.
 * The suffix is defined by [SUFFIX].
 */
internal object SuffixFilenameFilter : FilenameFilter {

    /**
     * The accept method for the FilenameFilter interface.
     *
     * @param dir The directory in which the file was found.
     * @param name The name of the file.
     * @return true if and only if the name should be included in the file list;
     *         false otherwise.
     */
    override fun accept(dir: File?, name: String): Boolean {
        return name.b(SUFFIX)
    }

    /**
     * The file suffix used for filtering.
     */
    private val SUFFIX: String = decodeStrings()[1]

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val strings = arrayOfNulls<String>(2)
        readBlock(strings, 0, "", 4, 28)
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
            chars[0] = (chars[0].toInt() xor 0x2a).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 112
                1 -> 111
                2 -> 69
                3 -> 98
                4 -> 24
                5 -> 69
                else -> 42
            }
            chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
