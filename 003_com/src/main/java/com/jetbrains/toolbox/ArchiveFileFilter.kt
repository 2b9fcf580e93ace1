/*
 * Accepts regular files whose name ends with one suffix taken from a string table that is built
 * once, when the object is first used. buildStrings splits a length-prefixed character sequence
 * into chunks, runs each chunk through toXorChars and decrypt, and stores the results in order.
 * accept reads only the second entry of that table.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object ArchiveFileFilter : FileFilter {
    private val strings = buildStrings()

    /**
     * Directories and other non-regular files are rejected before the name is checked, so a
     * directory whose name ends with the suffix still returns false.
     */
    override fun accept(file: File): Boolean {
        if (file.isFile) {
            val fileName = file.name
            val archiveSuffix = strings[1]
            if (fileName.endsWith(archiveSuffix)) {
                return true
            }
        }
        return false
    }

    private fun buildStrings(): Array<String> {
        val xorStringArray = arrayOf<String>("", "")
        var i = 0
        var encodedSequence: String = ""
        var sequenceLength: Int = encodedSequence.length
        var charsLength = 6
        val totalLength = sequenceLength
        var j = -1
        // The first chunk has the fixed length 6 and starts at j+1. After each chunk, the code of
        // the next character gives the length of the following chunk.
        while (true) {
            j = j + 1
            val s =
                decrypt(102, toXorChars(encodedSequence.substring(j, j + charsLength)!!)).also {
                    xorStringArray[i++] = it!!
                }

            j += charsLength
            if (j >= totalLength) {
                break
            }

            val nextCharLength = encodedSequence[j].toInt()
            charsLength = nextCharLength
        }
        return xorStringArray
    }

    private fun toXorChars(string: String): CharArray {
        val array1 = string.toCharArray()
        if (array1.size < 2) {
            array1[0] = array1[0].toInt().xor(67).toChar()
        }
        return array1
    }

    // Decodes a string hidden with a position-dependent XOR mask.
    private fun decrypt(initialKey: Int, array: CharArray): String {
        val length = array.size
        var key = initialKey
        var i = 0
        while (i < length) {
            val currentPart = array[i].toInt()
            // The mask repeats every seven positions, and the key itself never changes. For
            // example, index 8 uses the entry for remainder 1.
            val selectKey = when (i % 7) {
                0 -> 101
                1 -> 105
                2 -> 123
                3 -> 25
                4 -> 67
                5 -> 60
                else -> 67
            }
            array[i] = (currentPart.xor(key xor selectKey)).toChar()
            ++i
        }
        return String(array).intern()!!
    }

}
