/*
 * Accepts subdirectories whose names begin with a prefix taken from a string table, which is
 * decoded once when the object is first used. Decoding walks an encoded literal in chunks and xors
 * each chunk back into text.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object FileNameFilters : FilenameFilter {
    private val strings: Array<String> = decodeStrings()

    override fun accept(parent: File?, name: String): Boolean {
        // Both tests must hold, and a null parent makes File(null, name) resolve name by itself.
        return name.startsWith(strings[0]) && File(parent, name).isDirectory()
    }

    // Decodes the obfuscated string table
    private fun decodeStrings(): Array<String> {
        val strings = Array(2) { "" }
        var count = 0
        val string = ""
        val length = string.length
        var chunkLength = 4
        var i: Int = -1
        while (true) {
            i = i + 1
            val char2 = string.substring(i, i + chunkLength).toCharArray().apply {
                if (this.size < 2) {
                    this[0] = (this[0].code xor 0x6c).toChar()
                }
            }
            strings[count++] = decodeKeyNoGetter(81, char2)
            i += chunkLength
            if (i >= length) {
                break
            }
            // The char after each chunk holds the length of the next one, so chunks are read in
            // sequence until the literal ends.
            chunkLength = string[i].code
        }
        return strings
    }

    private fun decodeKeyNoGetter(key: Int, _char: CharArray): String {
        // Xor string
        var index = 0
        while (index < _char.size) {
            val mask = when (index % 7) {
                0 -> 25
                1 -> 81
                2 -> 84
                3 -> 91
                4 -> 61
                5 -> 105
                else -> 108
            }
            _char[index] = (_char[index].code xor (key xor mask)).toChar()
            index = index + 1
        }
        return String(_char).intern()
    }
}
