/*
 * Accepts an entry only when its name passes the a check of a B3 built from the constructor prefix
 * followed by strings[2], and the entry is a directory.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import kotlin.text.B3

internal class PatternDirectoryFilter(private val prefix: String) : FileFilter {

    override fun accept(candidate: File): Boolean {
        val name = candidate.name

        // The name test runs first, so && skips the isDirectory filesystem query whenever the name
        // fails; B3 is rebuilt on every call.
        return B3("$prefix${strings[2]}").a(name)&& candidate.isDirectory
    }

    companion object {
        // Length-prefixed, XOR-masked string table
        private val strings: Array<String> = run {
            val tmpList = ArrayList<String>()

            fun unpack(tmpString: String, firstLength: Char, key: Int) {
                var tmpChar = firstLength
                var tmpInt = -1
                while (true) {
                    // Each character is XORed with key xor a mask chosen by index % 7, so index 9
                    // uses the mask for 2; a one-character entry first gets an extra XOR with
                    // 0x28, the same value as the else mask.
                    tmpInt++
                    tmpList += tmpString.substring(tmpInt, tmpInt + tmpChar.code).toCharArray()
                        .let { if (it.size < 2) it[0] = (it[0].code xor 0x28).toChar(); it }
                        .mapIndexed { index, c ->
                            return@mapIndexed (c.code xor
                                    (key xor (when (index % 7) {
                                        0 -> 0x1C
                                        1 -> 0x77
                                        2 -> 0x6A
                                        3 -> 0x20
                                        4 -> 0x4A
                                        5 -> 0x10
                                        else -> 0x28
                                    }))).toChar()
                        }
                        .let { String(it.toCharArray()) }
                        .intern()
                    tmpInt += tmpChar.code
                    if (tmpInt >= tmpString.length) break
                    tmpChar = tmpString[tmpInt]
                }
            }

            unpack("", '\u0002', 26)
            tmpList.toTypedArray()
        }
    }
}
