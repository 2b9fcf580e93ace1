/*
 * Narrows a directory listing to the subdirectories whose names begin with the first entry of a
 * string table, which is built once when the object is initialized.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

/**
 * Accepts directories whose name starts with a fixed prefix.
 */
internal object VersionDirectoryFilter : FilenameFilter {
    private val strings: Array<String> = decodeStrings()

    /**
     * The name test runs first, so the file system is queried only for names with the right
     * prefix; with a null dir, File(dir, name) resolves name like File(name).
     */
    override fun accept(dir: File?, name: String): Boolean {
        return name.startsWith(strings[0]) && File(dir, name).isDirectory
    }

    // Builds the string table from an encoded blob of length-prefixed chunks.
    private fun decodeStrings(): Array<String> {
        val result = Array(2) { "" }
        var count = 0
        val blob = ""
        var chunkLength = 4
        var index = -1
        while (true) {
            index++
            result[count++] = decode(118, prepare(blob.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= blob.length) {
                break
            }
            chunkLength = blob[index].code
        }
        return result
    }

    /**
     * A one-character chunk gets an extra XOR with a fixed value before decode runs; longer chunks
     * pass through unchanged.
     */
    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x44).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key xor a mask chosen by its index modulo 7, and the resulting
     * string is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 109
                1 -> 68
                2 -> 36
                3 -> 36
                4 -> 13
                5 -> 69
                else -> 68
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
