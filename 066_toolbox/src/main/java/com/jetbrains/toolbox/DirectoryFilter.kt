/*
 * A stateless singleton filter that passes a path only when it names an existing directory, while
 * its initializer builds a private label through a per-character XOR.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object DirectoryFilter : FileFilter {
    private val label: String


    override fun accept(file: File): Boolean {
        return file.isDirectory
    }

    init {
        // Decodes the obfuscated string constant
        val chars: CharArray = "".toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 32).toChar()
        for (position: Int in chars.indices) {
            val current = chars[position]
            // The key for each character mixes 58 with a value picked by position % 7, so the keys
            // repeat every seven characters; position 8 reuses position 1's value, 26.
            chars[position] = (current.code xor (58 xor
                    when (position % 7) {
                        0 -> 12
                        1 -> 26
                        2 -> 12
                        3 -> 8
                        4 -> 68
                        5 -> 39
                        else -> 32
                    })).toChar()
        }
        label = String(chars).intern()
    }
}
