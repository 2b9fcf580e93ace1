/*
 * Accepts file names that end with a fixed suffix. The suffix is the first of two strings that are
 * unpacked once, when the object is initialised. The directory argument is ignored.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object ExtensionFilter : FilenameFilter {
    // Strings are stored masked; each packed entry is preceded by its length
    private val STRINGS: Array<String> = unpackStrings()

    override fun accept(file: File?, s: String): Boolean {
        return s.endsWith(STRINGS[0])
    }

    @Suppress("UNCHECKED_CAST")
    private fun unpackStrings(): Array<String> {
        val packed = ""
        val strings = arrayOfNulls<String>(2)
        var count = 0
        // The first chunk has a fixed length of 4. After that, index lands on a length char, and
        // the increment at the top of the loop steps past it before the next substring is taken.
        var length = 4
        var index = -1
        while (true) {
            index++
            strings[count++] = decode(50, mask(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) {
                break
            }
            length = packed[index].toInt()
        }
        return strings as Array<String>
    }

    private fun mask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only chunks shorter than two characters get this extra XOR before the shared decode
        // step.
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x46).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The salt repeats every seven positions. For example, index 9 uses the case for 9 % 7
            // = 2. Each char is XORed with key xor salt.
            val salt = when (i % 7) {
                0 -> 69
                1 -> 8
                2 -> 68
                3 -> 85
                4 -> 11
                5 -> 70
                else -> 70
            }
            chars[i] = (chars[i].toInt() xor (key xor salt)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
