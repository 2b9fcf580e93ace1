/*
 * Selects subdirectories whose name passes a B4 check built from a caller-given prefix followed by
 * a decoded string. The companion decodes three strings once at class load. It splits a packed
 * string into length-prefixed chunks and XORs each character with key 107 combined with a mask
 * picked by position modulo 7.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import kotlin.text.B4

private class PrefixDirectoryFilter(val prefix: String) : FileFilter {
    override fun accept(pathName: File): Boolean {
        val name = pathName.name
        // Rebuilt on every call, and the B4 instance is likewise created anew for each file.
        val pattern = prefix + strings[0]
        // The name check runs first and && short-circuits, so isDirectory touches the file system
        // only for names that pass.
        return B4(pattern).a(name) && pathName.isDirectory
    }

    companion object {
        // Strings are kept encoded and decoded once when the class loads.
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            var chunkLength = '\u0002'.code
            var index = 0
            while (true) {
                decoded[count++] = decode(107, prepare(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= encoded.length) {
                    break
                }
                chunkLength = encoded[index].code
                index++
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // One-character chunks get an extra XOR with 0x77 before the positional pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x77).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 7
                    1 -> 109
                    2 -> 22
                    3 -> 71
                    4 -> 34
                    5 -> 121
                    else -> 119
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
