/*
 * Accepts directories whose whole name matches a regex built from the constructor prefix followed
 * by a decoded pattern. The companion decodes its string table once, in init, from length-prefixed
 * chunks; accept reads only entry 0.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

class PrefixDirectoryFilter(private val prefix: String) : FileFilter {
    override fun accept(file: File): Boolean {
        val name = file.getName()
        val sequence: CharSequence = name
        // The prefix is used as regex source without quoting, so characters such as '.' keep their
        // regex meaning. The Regex is compiled anew on each call.
        val pattern = Regex(prefix + strings[0])
        // matches needs the entire name to match. The name test runs first, so isDirectory touches
        // the file system only for matching names.
        return pattern.matches(sequence) && file.isDirectory()
    }
    companion object {
        private val strings: Array<String>
        init {
            val table = Array<String>(3) { "" }
            var i = 0
            val s = ""
            var length = s.length
            var c = 2
            var pos = -1
            // The first chunk starts at index 0 with length c. Each later chunk is preceded by one
            // char whose code gives its length, and pos++ skips that char.
            while (true) {
                pos++
                val part = xorDecode(34, toCharBuffer(s.substring(pos, pos + c)))
                table[i++] = part
                pos += c
                if (pos >= length) {
                    break
                }
                c = s[pos].code
            }
            strings = table
        }

        private fun toCharBuffer(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x2d).toChar()
            }
            return cs
        }

        // Decodes one entry of the encoded string table.
        private fun xorDecode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                val mask = when (index % 7) {
                    0 -> 95
                    1 -> 43
                    2 -> 31
                    3 -> 80
                    4 -> 7
                    5 -> 126
                    else -> 45
                }
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
