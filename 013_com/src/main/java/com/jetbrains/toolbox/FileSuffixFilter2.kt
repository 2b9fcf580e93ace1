package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

/**
 * File filter that accepts regular files whose name ends with a fixed suffix.
 */
internal object FileSuffixFilter2 : FileFilter {

    private val s: Array<String> = chunks("", 6).map { decrypt(103, it.toChars()) }.toTypedArray()

    /**
     * Tests whether the specified abstract pathname should be included in a pathname list.
     *
     * @param f The abstract pathname to be tested.
     * @return `true` if and only if the pathname is a file and its name has the suffix; `false` otherwise.
     */
    override fun accept(f: File): Boolean {

        if (!f.isFile) {
            return false
        }

        if (!f.name.endsWith(s[1])) {
            return false
        }

        return true
    }

    // Strings are stored as length-prefixed chunks, each one XOR-encoded
    private fun chunks(data: String, firstLength: Int): List<String> {
        val result = mutableListOf<String>()
        var length = firstLength
        var index = 0
        while (true) {
            result.add(data.substring(index, index + length))
            index += length
            if (index >= data.length) {
                return result
            }
            length = data[index].code
            index++
        }
    }

    private fun String.toChars(): CharArray {
        val chars = toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5d).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 35
                1 -> 96
                2 -> 89
                3 -> 98
                4 -> 108
                5 -> 73
                else -> 93
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
