/*
 * Accepts only regular files whose extension exactly matches entry 1 of its table. The match is
 * case-sensitive and excludes the dot: for "a.b.txt" the extension is "txt", and a name without a
 * dot has an empty extension. The table is built once from length-prefixed chunks unmasked with
 * key 126.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

private object FileMatchFilter : FileFilter {

    /**
     * The isFile test rejects directories, even ones whose names end in the wanted extension.
     */
    override fun accept(file: File) = file.isFile && file.extension == strings[1]

    /**
     * The first chunk is 2 characters long; each later length is the code of the character before
     * its chunk.
     */
    private val strings: Array<String> = decodeStrings("", 2, 126)

    // The first chunk has a fixed length; every following chunk is preceded by its length character.
    private fun decodeStrings(data: String, firstLength: Int, key: Int): Array<String> {
        val result = ArrayList<String>(2)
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
        // Only single-character chunks get this extra xor with 0x28.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x28).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 120
                1 -> 43
                2 -> 70
                3 -> 20
                4 -> 59
                5 -> 56
                else -> 40
            }
            // The mask repeats every 7 indices and is xored with the key before being applied to
            // the character.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
