/*
 * A FilenameFilter that accepts names ending with the first entry of its own string table; the
 * directory argument is ignored and the comparison is case-sensitive.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object SuffixFilter : FilenameFilter {

    override fun accept(directory: File, fileName: String): Boolean {
        return fileName.endsWith(strings[0])
    }

    // Length-prefixed, XOR-masked string table
    private val strings: Array<String> = run {
        // Initialized along with the object, before any accept call can run, so declaring it below
        // accept causes no ordering problem.
        val tmpList = ArrayList<String>()

        fun unpack(tmpString: String, firstLength: Char, key: Int) {
            var tmpChar = firstLength
            var tmpInt = -1
            while (true) {
                tmpInt++
                tmpList += tmpString.substring(tmpInt, tmpInt + tmpChar.code).toCharArray()
                    .let { if (it.size < 2) it[0] = (it[0].code xor 0x75).toChar(); it }
                    .mapIndexed { index, c ->
                        return@mapIndexed (c.code xor
                                (key xor (when (index % 7) {
                                    0 -> 0xE
                                    1 -> 0x72
                                    2 -> 0x1F
                                    3 -> 0x20
                                    4 -> 0x60
                                    5 -> 0x1
                                    else -> 0x75
                                }))).toChar()
                    }
                    .let { String(it.toCharArray()) }
                    .intern()
                tmpInt += tmpChar.code
                if (tmpInt >= tmpString.length) break
                tmpChar = tmpString[tmpInt]
            }
        }

        // This is the only unpack call, with a first length of 8 (the char code of '\b'), so the
        // entry that accept reads sits at index 0.
        unpack("", '\b', 54)
        tmpList.toTypedArray()
    }
}
