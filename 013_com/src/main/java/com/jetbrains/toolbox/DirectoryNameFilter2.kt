/*
 * Accepts only those directory entries whose name starts with the first entry of a string table.
 * The object's initialiser fills that table once by cutting its input into length-prefixed chunks.
 * Each chunk passes through unmask and then decode.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object DirectoryNameFilter2 : FilenameFilter {

    // string table, decoded once when the object is initialised
    private val STRINGS: Array<String>

    init {
        val table = arrayOfNulls<String>(2)
        var index = 0
        val encoded = ""
        val length = "".length
        // This is the length of the first chunk. After each chunk, the next length is read from
        // the character that follows it.
        var chunk = '\u0004'.toInt()
        var pos = -1
        while (true) {
            pos++
            table[index++] = decode(50, unmask(encoded.substring(pos, pos + chunk)))
            pos += chunk
            if (pos >= length) break
            chunk = encoded[pos].toInt()
        }
        STRINGS = table as Array<String>
    }

    override fun accept(dir: File?, name: String): Boolean {
        // The prefix test runs first, so the disk is checked only for names that match.
        return name.startsWith(STRINGS[0]) && File(dir, name).isDirectory
    }

    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only one-character chunks get this extra XOR, applied before decode's per-position
            // masks.
            chars[0] = (chars[0].toInt() xor 0x33).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles through seven values by position, so index 9 uses the 2 case. Each
            // mask is XORed with key before it is applied.
            val mask = when (i % 7) {
                0 -> 74; 1 -> 83; 2 -> 64; 3 -> 55; 4 -> 81; 5 -> 84; else -> 51
            }
            chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
