package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

/**
 * Accepts file names that end with a fixed suffix.
 */
internal object ExtensionFilter : FilenameFilter {
    private val decodedStrings: Array<String> = decodeStrings()

    /** Builds the string table from a length-prefixed encoded chunk. */
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(2)
        var index = 0
        val chunk = ""
        var chunkLength = 4
        var offset = -1

        while (true) {
            offset++
            val encoded = chunk.substring(offset, offset + chunkLength)
            result[index++] = decode(109, toCharBuffer(encoded))
            offset += chunkLength
            if (offset >= chunk.length)
                break
            chunkLength = chunk[offset].code
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    override fun accept(dir: File?, name: String): Boolean {
        return name.endsWith(decodedStrings[1])
    }

    private fun toCharBuffer(s: String): CharArray {
        val result = s.toCharArray()
        if (result.size < 2) {
            result[0] = (result[0].code xor 0x58).toChar()
        }
        return result
    }

    private fun decode(i: Int, stringArr: CharArray): String {
        for (counter in stringArr.indices) {
            val idx2 = counter % 7
            val decrementedIdx =
                if (idx2 == 0) 68
                else if (idx2 == 1) 22
                else if (idx2 == 2) 23
                else if (idx2 == 3) 111
                else if (idx2 == 4) 32
                else if (idx2 == 5) 57
                else 88
            stringArr[counter] = (stringArr[counter].code xor (i xor decrementedIdx)).toChar()
        }
        return String(stringArr).intern()
    }
}
