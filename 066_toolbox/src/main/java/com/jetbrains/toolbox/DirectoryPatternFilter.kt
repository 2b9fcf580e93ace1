/*
 * Accepts only directories whose entire name matches the given pattern after a decoded piece is
 * inserted around every character of it. The three pieces are decoded once for the class from a
 * single length-prefixed block with key 0x09. Decoding uses the same part splitting, one-character
 * pre-mask and seven-entry XOR cycle as the name filter.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class DirectoryPatternFilter(private val pattern: String) : FileFilter {
    override fun accept(pathname: File): Boolean {
        return pathname.isDirectory && pathname.name.matches((pattern.replace("", strings[2])).toRegex())
    }

    companion object {
        private val strings = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val encoded = ""
            var index = 0
            val arrayStrings = arrayOfNulls<String>(3)
            var partLength = 4
            var pos = -1


            while (true) {
                // Starting pos at -1 makes this increment land on 0 for the first part and skip
                // the length character before each later part.
                pos++
                val encodedPart = encoded.substring(pos, pos + partLength)
                pos += partLength
                val xored = decodeString(0x09, toXorChars(encodedPart))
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
            if (cc.size < 2) {
                cc[0] = (cc[0].code xor 0x57).toChar()
            }
            return cc
        }

        private fun decodeString(i: Int, cc: CharArray): String {
            for (i2 in 0 until cc.size) {
                val k = when (i2 % 7) {
                    0 -> 0x5c
                    1 -> 0x73
                    2 -> 0x48
                    3 -> 0x24
                    4 -> 0x12
                    5 -> 0x79
                    else -> 0x57
                }
                cc[i2] = (cc[i2].code xor (k xor i)).toChar()
            }


            // Interning makes equal decoded strings share one instance.
            return String(cc).intern()
        }
    }
}
