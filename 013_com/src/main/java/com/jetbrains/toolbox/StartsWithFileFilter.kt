/*
 * Accepts a file name when it begins with the first entry of a decoded string table, and
 * FileScanner passes it to File.listFiles. The table is built once, when the object is
 * initialized, from a single block with one fixed key.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

object StartsWithFileFilter : FilenameFilter {
    // Decodes the string table embedded in this class.
    private val strings: Array<String> = run {
        val tempArray = arrayOfNulls<String>(2)
        var currentIndex = 0
        val compositeString = ""
        val compositeStringLength = compositeString.length
        var transformationIndex = -1
        var transformationLength = 8
        // Unlike the two-block tables, this loop stops as soon as the index reaches the end of its
        // only block.
        while (true) {
            // get the encoded substring here
            val encodedText =
                compositeString.substring(++transformationIndex, transformationIndex + transformationLength)
            tempArray[currentIndex++] = decode(106, prepare(encodedText))
            transformationIndex += transformationLength
            if (transformationIndex >= compositeStringLength) {
                break
            }
            transformationLength = compositeString[transformationIndex].code
        }
        @Suppress("UNCHECKED_CAST")
        tempArray as Array<String>
    }

    override fun accept(dir: File?, name: String?): Boolean {
        // dir is ignored, and name is asserted non-null, as File.listFiles supplies a name for
        // each entry.
        return (name!!.startsWith(strings[0]))
    }

    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x31).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 65
                1 -> 125
                2 -> 124
                3 -> 94
                4 -> 109
                5 -> 84
                else -> 49
            }
            // Each character is XORed with key xor a position salt that repeats every seven
            // characters, and the result is interned.
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
