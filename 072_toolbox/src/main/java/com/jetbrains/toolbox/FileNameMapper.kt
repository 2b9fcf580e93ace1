/*
 * Maps a File to its bare name through File.name, with no directory part. The singleton also holds
 * a two-entry string table that is decoded when the object is initialised.
 */
package com.jetbrains.toolbox

import java.io.File

internal object FileNameMapper : (File) -> String  {
    override fun invoke(file: File): String {
        return file.name
    }

    private val strings: Array<String> = decodeStrings()

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(2)
        var index = 0
        val encoded = ""
        val length = encoded.length
        var chunkLength = '\u0007'.code
        var position = -1
        // Chunks are read as length-prefixed runs. The first is 7 characters long, and the code of
        // the character after each chunk gives the length of the next.
        while (true) {
            position++
            decoded[index++] = single(87, toXorBuffer(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= length) {
                break
            }
            chunkLength = encoded[position].code
        }
        return decoded as Array<String>
    }

    private fun toXorBuffer(str: String): CharArray {
        val chars = str.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x73).toChar()
        }
        return chars
    }

    private fun single(len: Int, buf: CharArray): String {
        for (pos in buf.indices) {
            // Each character is XORed with 87 combined with a value chosen by its position modulo
            // 7. The result is then interned, so equal strings share one instance.
            buf[pos] = (buf[pos].code xor (len xor (when (pos % 7) {
                5 -> 25
                4 -> 111
                3 -> 87
                2 -> 89
                1 -> 125
                0 -> 15
                else -> 115
            }))).toChar()
        }
        return String(buf).intern()
    }
}
