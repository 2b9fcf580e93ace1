/*
 * Callback that writes one ConfigFile entry: the key comes from a string table decoded once with
 * the companion, and the value is the file's path text from PathHelper.
 */
package com.jetbrains.toolbox

import java.io.File

internal class FileAttributeSetter(private val file: File) : (ConfigFile) -> Unit {
    override fun invoke(config: ConfigFile) {
        with(config) { put(strings[1], PathHelper.toPathString(file)) }
    }

    private companion object {
        val strings: List<String> = decodeStrings("", 2, 33)
    }
}

// Each chunk is XOR-ed with the key and a seven-entry table; the char after a chunk gives the next chunk's length
private fun decodeStrings(blob: String, firstLength: Int, key: Int): List<String> {
    val table = intArrayOf(35, 125, 58, 45, 9, 113, 54)
    val result = ArrayList<String>()
    var length = firstLength
    var position = 0
    while (true) {
        val chars = blob.substring(position, position + length).toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x36).toChar()
        }
        for (index in chars.indices) {
            chars[index] = (chars[index].code xor (key xor table[index % 7])).toChar()
        }
        result += String(chars).intern()
        position += length
        if (position >= blob.length) break
        // The char after each chunk holds the next chunk's length: after a 2-char chunk at 0,
        // position 2 holds the length and the next chunk starts at 3.
        length = blob[position].code
        position++
    }
    return result
}
