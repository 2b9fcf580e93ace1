package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object ExecutableNameFilter : FilenameFilter {
    // String table, stored as an encoded blob.
    @Suppress("UNCHECKED_CAST")
    private val STRINGS: Array<String> = run {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val blob = ""
        val blobLength = blob.length
        var chunkLength = 4
        var offset = -1
        while (true) {
            offset++
            result[count++] = decodeChunk(52, prepareChunk(blob.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= blobLength) {
                break
            }
            chunkLength = blob[offset].code
        }
        result as Array<String>
    }

    override fun accept(directory: File?, name: String) = name.endsWith(
        suffix = STRINGS[0]
    )

    private fun prepareChunk(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6e).toChar()
        }
        return chars
    }

    private fun decodeChunk(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 63
                1 -> 35
                2 -> 81
                3 -> 94
                4 -> 106
                5 -> 66
                else -> 110
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
