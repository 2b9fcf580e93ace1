/*
 * Maps a File to the last name in its path through File.name, as a function object usable wherever
 * a (File) -> String is expected.
 */
package com.jetbrains.toolbox

import java.io.File

internal object FileNameGetter : Function1<File, String> {


    /**
     * Built when the object is initialized: the first segment is 7 chars, each later length is
     * read from the char after the previous segment, and every segment passes through toXorChars
     * and then decodeString with key 97.
     */
    private val strings = run {
        val ss = arrayOfNulls<String>(2)
        var index = 0
        val str = ""
        val len = str.length
        var count = 7
        var startIdx = -1
        while (true) {
            startIdx++
            ss[index++] = decodeString(97 /* 0x61 */, toXorChars(str.substring(startIdx, startIdx + count)))
            startIdx += count
            if (startIdx >= len) break
            count = str[startIdx].code
        }
        ss
    }

    private fun toXorChars(value: String) = value.toCharArray().also {
        if (it.size < 2) {
            it[0] = (it[0].code xor 63).toChar()
        }
    }

    private fun decodeString(anotherString: Int, data: CharArray): String {
        for (ii in data.indices) {
            data[ii] = (data[ii].code xor (anotherString xor when (ii % 7) {
                0 -> 34
                1 -> 27
                2 -> 23
                3 -> 101
                4 -> 93
                5 -> 13
                else -> 63
            })).toChar()
        }
        return String(data).intern()
    }


    override fun invoke(file: File) = file.name
}
