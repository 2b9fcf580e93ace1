/*
 * A singleton filename filter that accepts names ending with the first entry of a two-entry string
 * table, which is unpacked when the object is initialized.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object SuffixFileFilter : FilenameFilter {
    private val strings: Array<String>


    override fun accept(dir: File?, name: String): Boolean {
        // The directory argument is ignored and may be null. endsWith is case-sensitive here, so a
        // name that differs from the suffix only in letter case is rejected.
        return name.endsWith(strings[0])
    }

    init {
        // Decodes the obfuscated string table
        val decoded: Array<String> = Array(2) { "" }
        var index: Int = 0
        val encoded: String = ""
        val length: Int = encoded.length
        var chunkLength: Char = '\b'
        var offset: Int = -1
        while (true) {
            offset++
            val chars: CharArray = encoded.substring(offset, offset + chunkLength.code).toCharArray()
            // The first run is eight characters long. A single-character run is XORed with 35
            // before the positional key, which mixes 104 with a value chosen by position % 7.
            if (chars.size < 2) chars[0] = (chars[0].code xor 35).toChar()
            for (position in chars.indices) {
                val current = chars[position]
                chars[position] = (current.code xor (104 xor
                        when (position % 7) {
                            0 -> 111
                            1 -> 28
                            2 -> 124
                            3 -> 108
                            4 -> 17
                            5 -> 15
                            else -> 35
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
