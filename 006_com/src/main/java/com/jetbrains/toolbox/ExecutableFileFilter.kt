/*
 * A java.io.FileFilter that accepts files by name suffix, used by AppLauncher when listing an
 * install directory. The suffix is entry 1 of a two-entry table decoded when the object is first
 * initialized.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

/**
 * Accepts files whose name ends with a fixed suffix.
 */
object ExecutableFileFilter : FileFilter {
    @Suppress("UNCHECKED_CAST")
    private val STRINGS: Array<String> = loadStrings() as Array<String>

    override fun accept(f: File): Boolean {
        val name = f.name
        // Only entry 1 is compared, and endsWith is case-sensitive by default.
        return name.endsWith(STRINGS[1])
    }

    // Unpacks the encoded string table: each chunk is prefixed by its length.
    private fun loadStrings(): Array<String?> {
        val table = arrayOfNulls<String>(2)
        var index = 0
        val data = ""
        val length = data.length
        // The first chunk is 6 characters long and is decoded with key 68. Each later chunk length
        // is read from the character after the previous chunk.
        var chunk = '\u0006'.code
        var offset = -1
        while (true) {
            offset++
            table[index++] = decode(68, prepare(data.substring(offset, offset + chunk)))
            offset += chunk
            if (offset >= length) {
                break
            }
            chunk = data[offset].code
        }
        return table
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only single-character chunks get this extra XOR with 0x71 before decode.
            chars[0] = (chars[0].code xor 0x71).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 9
                1 -> 9
                2 -> 43
                3 -> 91
                4 -> 70
                5 -> 74
                else -> 113
            }
            // The mask cycles by position modulo 7. Positions 0 and 1 both use 9, so their
            // characters are XORed with 68 xor 9.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
