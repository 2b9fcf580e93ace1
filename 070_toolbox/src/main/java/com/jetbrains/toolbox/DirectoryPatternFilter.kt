/*
 * Accepts directories whose names pass a check against a Regex built from the prefix and the third
 * entry of a string table. The companion builds that table once, when the class initializes. It
 * does so by splitting one packed literal into chunks and XOR-decoding each chunk. The table is
 * therefore ready before any accept call.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class DirectoryPatternFilter(val prefix: String) : FileFilter {

    override fun accept(file : File) : Boolean {
        // A new Regex is built on every call, and the prefix goes into the pattern unescaped, so
        // any metacharacters in it act as regex syntax.
        return Regex("$prefix${strings[2]}").a(file.getName()) && file.isDirectory()
    }

    companion object {
        private val strings : Array<String> = unpack()

        // Splits the packed literal into length-prefixed chunks and decodes each of them.
        @Suppress("UNCHECKED_CAST")
        private fun unpack() : Array<String> {
            val packed = ""
            val result = arrayOfNulls<String>(3)
            var count = 0
            // Only the first chunk has a fixed length; each later chunk is preceded by one
            // character whose code is its length.
            var chunkLength = 7
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(115, prepareChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= packed.length)
                    break
                chunkLength = packed[pos].code
            }
            return result as Array<String>
        }

        private fun prepareChars(s : String) : CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2)
                // A one-character chunk gets an extra XOR with 0x19 before decoding.
                cs[0] = (cs[0].code xor 0x19).toChar()
            return cs
        }

        private fun decode(key : Int, cs : CharArray) : String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 21
                    1 -> 60
                    2 -> 75
                    3 -> 90
                    4 -> 115
                    5 -> 124
                    else -> 25
                }
                // Each character is XORed with the key combined with a mask picked by its position
                // mod 7, so the masks repeat every seven characters.
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }

}
