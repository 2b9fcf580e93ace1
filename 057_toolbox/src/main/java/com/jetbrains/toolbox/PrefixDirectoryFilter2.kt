/*
 * Accepts only child names that end with the first entry of a string table and that name an
 * existing directory under the given parent. The table is built once when the object initializes,
 * by cutting the encoded text into chunks and XOR-unmasking each one.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

object PrefixDirectoryFilter2 : FilenameFilter {
    override fun accept(parent: File?, name: String): Boolean {
        // The cheap suffix test runs first, so the filesystem is queried only for matching names;
        // a null parent makes File treat name as a path on its own.
        return name.endsWith(strings[0]) && File(
            parent,
            name
        ).isDirectory
    }

    // Decodes the obfuscated string table.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val encoded = ""
        val length = "".length
        var chunkLength = '\u0004'.code
        var start = -1
        while (true) {
            start++
            result[count++] = decode(33, mask(encoded.substring(start, start + chunkLength)))
            start += chunkLength
            if (start >= length) {
                break
            }
            // After the fixed first length, each chunk's length is read from the character just
            // past the previous chunk.
            chunkLength = encoded[start].code
        }
        return@run result as Array<String>
    }

    private fun mask(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x60).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 51

                1 -> 62

                2 -> 31

                3 -> 19

                4 -> 66

                5 -> 16

                else -> 96
            }
            // Each character is XORed with key XOR a salt chosen by its index mod 7, so the salts
            // repeat every seven characters.
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
