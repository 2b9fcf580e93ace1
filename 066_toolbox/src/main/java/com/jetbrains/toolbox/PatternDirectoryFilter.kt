/*
 * Accepts a directory whose name passes a pattern test built from the constructor's prefix
 * followed by a fixed suffix. The suffix comes from the companion's three-entry string table,
 * which is unpacked when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class PatternDirectoryFilter(private val prefix: String) : FileFilter {


    override fun accept(file: File): Boolean {
        val name = file.name
        // prefix is inserted as regex source, so any metacharacters in it act as pattern syntax.
        // The Regex is rebuilt on every call. Because && short-circuits, isDirectory touches the
        // file system only after the name test succeeds.
        return Regex(prefix + strings[2]).a(name) && file.isDirectory
    }

    companion object {
        private val strings: Array<String>


        init {
            // Decodes the obfuscated string table
            val decoded: Array<String> = Array(3) { "" }
            var index: Int = 0
            val encoded: String = ""
            val length: Int = encoded.length
            // The first run is two characters long. A single-character run gets an extra XOR with
            // 102 before the positional key is applied.
            var chunkLength: Char = '\u0002'
            var offset: Int = -1
            while (true) {
                offset++
                val chars: CharArray = encoded.substring(offset, offset + chunkLength.code).toCharArray()
                if (chars.size < 2) chars[0] = (chars[0].code xor 102).toChar()
                for (position in chars.indices) {
                    val current = chars[position]
                    chars[position] = (current.code xor (15 xor
                            when (position % 7) {
                                0 -> 116
                                1 -> 48
                                2 -> 15
                                3 -> 38
                                4 -> 89
                                5 -> 30
                                else -> 102
                            })).toChar()
                }
                decoded[index++] = String(chars).intern()
                offset += chunkLength.code
                if (offset >= length) break
                chunkLength = encoded[offset]
            }
            strings = decoded
        }
    }
}
