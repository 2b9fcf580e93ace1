/*
 * Accepts entries whose name starts with entry 1 of its table and which are directories inside the
 * given parent. The table is built once from length-prefixed chunks, each unmasked with key 121
 * and a mask that repeats every seven characters.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

private object DirectoryNameFilter : FilenameFilter {

    /**
     * The cheap name test runs first, so the filesystem is queried only for names that match.
     */
    override fun accept(dir: File, name: String) = name.startsWith(strings[1]) && File(dir, name).isDirectory

    /**
     * The first chunk is 4 characters long; each later chunk length is read from the character
     * just before that chunk.
     */
    private val strings: Array<String> = decodeStrings("", 4, 121)

    // The first chunk has a fixed length; every following chunk is preceded by its length character.
    private fun decodeStrings(data: String, firstLength: Int, key: Int): Array<String> {
        val result = ArrayList<String>(3)
        var length = firstLength
        var position = -1
        while (true) {
            position++
            result.add(unmask(key, prepare(data.substring(position, position + length))))
            position += length
            if (position >= data.length) break
            length = data[position].code
        }
        return result.toTypedArray()
    }

    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        // Only single-character chunks get this extra xor with 0x14 before the general mask.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x14).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 26
                1 -> 23
                2 -> 23
                3 -> 105
                4 -> 92
                5 -> 57
                else -> 20
            }
            // The mask index wraps every 7, so the character at index 8 uses the same mask as
            // index 1.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
