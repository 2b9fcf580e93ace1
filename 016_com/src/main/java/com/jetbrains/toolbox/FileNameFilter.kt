/*
 * Accepts files whose name ends with the first entry of a small decoded string table, and is used
 * by AppInstaller.installFromDirectory to select installable files from a directory listing.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

object FileNameFilter : FileFilter {
    override fun accept(pathname: File): Boolean {
        return pathname.name.endsWith(strings[0])
    }

    // Encoded string table, decoded once when the object is loaded
    private val strings: Array<String> =
        run {
            val total = 2
            val packed = ""
            val length = "".length
            val result = arrayOfNulls<String>(total)
            var index = 0
            var count = '\u0004'.code
            var pos = -1

            while (true) {
                pos++
                result[index++] = packed.substring(pos, pos + count).toCharArray().charset256Key().decodeString(116).intern()
                pos += count
                if (pos >= length) {
                    break
                }
                count = packed[pos].code
            }

            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

    private fun CharArray.charset256Key(): CharArray {
        if (size < 2) {
            // Only applies when the array holds a single character.
            this[0] = (this[0].code xor 0x35).toChar()
        }

        return this
    }

    private fun CharArray.decodeString(key: Int): String {
        val n = size

        for (i in 0 until n) {
            val mask = when (i % 7) {
                0 -> 90
                1 -> 4
                2 -> 21
                3 -> 112
                4 -> 59
                5 -> 122
                else -> 53
            }
            // The mask repeats every 7 positions, so index 7 uses the same mask as index 0.
            this[i] = (this[i].code xor (key xor mask)).toChar()
        }

        return String(this)
    }
}
