/*
 * Maps a toolbox item to a file with a fixed name inside the item's storage directory. The name
 * comes from a two-slot string table that is decoded once when the object initializes. Decoding
 * splits a source into chunks, one per slot, and XORs each character with the key combined with a
 * mask that repeats every seven positions.
 */
package com.jetbrains.toolbox

import java.io.File

object ItemFileLocator {

    fun resolveFile(item: ToolboxItem): File {
        // The result depends only on the item's storage directory; this method neither creates the
        // file nor checks that it exists.
        return File(item.storage().directory(), strings[0])
    }

    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> =
        arrayOfNulls<String>(2).also { target ->
            decodeBlock(target, 0, "", '\n'.code, 56)
        } as Array<String>

    // Reads length-prefixed chunks from the source and stores each decoded chunk in the table.
    private fun decodeBlock(target: Array<String?>, first: Int, source: String, firstLength: Int, key: Int): Int {
        var index = first
        var chunkLength = firstLength
        var position = -1
        while (true) {
            position++
            target[index++] = decryptString(key, toKeyChars(source.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= source.length) {
                return index
            }
            chunkLength = source[position].code
        }
    }

    private fun toKeyChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Single-character chunks get an extra XOR with 0x5f before decryption.
            chars[0] = (chars[0].code xor 0x5f).toChar()
        }
        return chars
    }

    private fun decryptString(key: Int, buffer: CharArray): String {
        for (i in buffer.indices) {
            // Index 7 reuses the mask of index 0, and so on through the cycle.
            val j = key xor (i % 7).let { mod ->
                when (mod) {
                    0 -> 63
                    1 -> 71
                    2 -> 9
                    3 -> 29
                    4 -> 97
                    5 -> 10
                    else -> 95
                }
            }
            buffer[i] = (buffer[i].code xor j).toChar()
        }
        return String(buffer).intern()
    }
}
