/*
 * Accepts files whose name ends with a fixed suffix, held in a string table decoded when the
 * object is initialised; ApplicationLauncher uses it to pick candidate installer files from the
 * install directory.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object NameSuffixFileFilter : FileFilter {
    private val strings: Array<String> = decodeStrings()

    /**
     * The match is case-sensitive and checks only the name, so a directory with that suffix passes
     * too.
     */
    override fun accept(pathname: File) = pathname.name.endsWith(strings[0])

    // The table holds length-prefixed entries; the first entry's length is given separately.
    private fun decodeStrings(): Array<String> {
        // Uses key 80 and a first entry length of 4; later lengths come from the char after each
        // entry.
        val result = ArrayList<String>(2)
        val data = ""
        var length = 4
        var index = -1
        while (true) {
            index++
            result.add(decode(80, toChars(data.substring(index, index + length))))
            index += length
            if (index >= data.length) {
                break
            }
            length = data[index].toInt()
        }
        return result.toTypedArray()
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Only single-char entries get the extra xor with 0x4e; longer entries go straight to
        // decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x4e).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Each char is xored with the key combined with a mask that repeats every seven
            // positions.
            val mask = when (i % 7) {
                0 -> 118
                1 -> 44
                2 -> 9
                3 -> 44
                4 -> 27
                5 -> 70
                else -> 78
            }
            chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
