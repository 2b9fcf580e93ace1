/*
 * Accepts only directories whose whole name matches a regex built from the given pattern. The
 * regex pieces are decoded once per class load into a shared array. decodeStrings splits each
 * block into length-prefixed parts, toXorChars pre-masks one-character parts, and decodeString
 * XORs every character with a seven-entry cycle combined with the block's key.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class DirectoryNameFilter(private val pattern: String) : FileFilter {
    override fun accept(pathname: File): Boolean {
        // Replacing the empty string inserts strings[3] before every character and after the last
        // one, so pattern "ab" becomes strings[3] a strings[3] b strings[3], with strings[2] put
        // in front; matches requires the whole name to fit that regex.
        return pathname.isDirectory && pathname.name.matches((strings[2] + pattern.replace("", strings[3])).toRegex())
    }

    companion object {
        private val strings = decodeStrings()

        private fun decodeStrings(): Array<String> {
            // two encoded blocks, each with its own first part length and key
            val blocks = arrayOf("", "")
            val firstLengths = intArrayOf(4, 2)
            val keys = intArrayOf(0x02, 0x75)
            var index = 0
            // Both blocks fill this one array in turn, so index carries on from the first block
            // into the second.
            val arrayStrings = arrayOfNulls<String>(4)

            for (block in blocks.indices) {
                val encoded = blocks[block]
                var partLength = firstLengths[block]
                var pos = -1

                while (true) {
                    // Starting pos at -1 makes this increment land on 0 for the first part and
                    // skip the length character before each later part.
                    pos++
                    val encodedPart = encoded.substring(pos, pos + partLength)
                    pos += partLength
                    val xored = decodeString(keys[block], toXorChars(encodedPart))
                    arrayStrings[index] = xored
                    index++
                    if (pos >= encoded.length) break
                    // every further part is preceded by its length
                    partLength = encoded[pos].code
                }
            }

            return arrayStrings as Array<String>
        }

        private fun toXorChars(key: String): CharArray {
            val cc = key.toCharArray()
            if (cc.size < 2) {
                cc[0] = (cc[0].code xor 0x1a).toChar()
            }
            return cc
        }

        private fun decodeString(i: Int, cc: CharArray): String {
            for (i2 in 0 until cc.size) {
                val k = when (i2 % 7) {
                    0 -> 0x25
                    1 -> 0x0d
                    2 -> 0x42
                    3 -> 0x30
                    4 -> 0x58
                    5 -> 0x64
                    else -> 0x1a
                }
                cc[i2] = (cc[i2].code xor (k xor i)).toChar()
            }


            return String(cc).intern()
        }
    }
}
