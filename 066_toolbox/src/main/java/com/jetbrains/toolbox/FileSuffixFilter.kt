/*
 * Accepts regular files, not directories, whose name ends with a decoded suffix. The suffix is
 * strings[1], one of two length-prefixed parts decoded with key 0x2e when the object is
 * initialised, which happens before accept can run.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object FileSuffixFilter : FileFilter {
    override fun accept(f: File): Boolean {
        return f.isFile && f.name.endsWith(strings[1])
    }

    private val strings = decodeStrings()

    private fun decodeStrings(): Array<String> {
        val encoded = ""
        var index = 0
        val arrayStrings = arrayOfNulls<String>(2)
        var partLength = 6
        var pos = -1


        while (true) {
            pos++
            val encodedPart = encoded.substring(pos, pos + partLength)
            pos += partLength
            val xored = decodeString(0x2e, toXorChars(encodedPart))
            arrayStrings[index] = xored
            index++
            if (pos >= encoded.length) break
            // every further part is preceded by its length
            partLength = encoded[pos].code
        }

        return arrayStrings as Array<String>
    }

    private fun toXorChars(key: String): CharArray {
        val cc = key.toCharArray()
        // Only a one-character part is masked here, with 0x57, the same value as the last entry of
        // the cycle below.
        if (cc.size < 2) {
            cc[0] = (cc[0].code xor 0x57).toChar()
        }
        return cc
    }

    private fun decodeString(i: Int, cc: CharArray): String {
        for (i2 in 0 until cc.size) {
            // Each character's entry is chosen by its position modulo 7, so position 9 uses the
            // entry for 2, which is 80, before it is combined with i.
            val k = when (i2 % 7) {
                0 -> 117
                1 -> 95
                2 -> 80
                3 -> 36
                4 -> 63
                5 -> 21
                else -> 87
            }

            cc[i2] = (cc[i2].code xor (k xor i)).toChar()
        }


        return String(cc).intern()
    }
}
