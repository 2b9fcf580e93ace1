/*
 * Provides a FilenameFilter that accepts file names ending with the first entry of a private
 * string table. The table is built once, when the object is initialized, by splitting a blob into
 * chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

object FileNameSuffixFilter : FilenameFilter {

    // Encrypted string table.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val result = arrayOfNulls<String>(2)
        var index = 0
        val blob = ""
        val length = blob.length
        var chunkLength = 4
        var offset = -1
        while (true) {
            // After the first chunk of fixed length 4, each chunk's length is read from the
            // character code just before it. The loop ends once the offset reaches the blob's
            // length.
            offset++
            result[index++] = decrypt(83, prepare(blob.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= length) {
                break
            }
            chunkLength = blob[offset].code
        }
        result as Array<String>
    }

    override fun accept(dir: File?, name: String?): Boolean {
        // The dir argument is ignored. A null name throws because it is forced non-null.
        return (name!!.endsWith(strings[0]))
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only single-character chunks get an extra XOR with 0x73 before decryption.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x73).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles through seven values by position. For example, index 8 gives 8 % 7 =
            // 1 and so uses mask 12, which is then XORed with key.
            val mask = when (i % 7) {
                0 -> 77
                1 -> 12
                2 -> 65
                3 -> 4
                4 -> 68
                5 -> 67
                else -> 115
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
