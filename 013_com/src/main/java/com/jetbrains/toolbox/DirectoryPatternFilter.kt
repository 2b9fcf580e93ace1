/*
 * Filters files so that only directories whose names match a regular expression pass; the
 * expression is derived from the stored pattern together with the first entry of a string table.
 * That table is built once when the companion object initialises, by cutting an encoded text into
 * length-prefixed chunks and unmasking each chunk with a per-position XOR.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class DirectoryPatternFilter(
    internal val pattern: String
) : FileFilter {
    
    override fun accept(pathname: File): Boolean {
        // Plain files never match, whatever their name.
        if (pathname.isDirectory) {
            val regexPattern = this@DirectoryPatternFilter.pattern.Za("", strings[0])
            return Regex(regexPattern).Za(pathname.name)
        }
        
        return false
    }
    
    companion object {
        private val strings: Array<String>
        
        init {
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val length = encoded.length
            var chunk = 2
            var pos = -1
            // The first chunk has a fixed length of 2; after each chunk, the next character's code
            // gives the next length. For example, the first chunk is read from 0 to 1, its length
            // character is at 2, and the next chunk starts at 3.
            while (true) {
                pos++
                decoded[count++] = decode(63, toChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = encoded[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }
        
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            return chars
        }
        
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 105
                    1 -> 94
                    2 -> 24
                    3 -> 48
                    4 -> 15
                    5 -> 92
                    else -> 112
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
